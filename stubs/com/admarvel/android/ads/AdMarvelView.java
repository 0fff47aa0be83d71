// Stand-in for the AdMarvel (Opera Mediaworks) SDK AdMarvelView: a plain view that never shows an ad.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {
    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView view, String url);

        void onClose();

        void onExpand();

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onReceiveAd(AdMarvelView view);

        void onRequestAd(AdMarvelView view);
    }

    private AdMarvelViewListener listener;

    public AdMarvelView(Context context) {
        super(context);
    }

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void setEnableClickRedirect(boolean enable) {
    }

    public void setDisableAnimation(boolean disable) {
    }

    public void setEnableAutoScaling(boolean enable) {
    }

    /** Requests are accepted and never filled; the listener is not called. */
    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
    }

    public void resume(Activity activity) {
    }

    public void pause(Activity activity) {
    }

    public void destroy() {
    }

    public void focus() {
    }
}
