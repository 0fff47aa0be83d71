// Stand-in for Google Mobile Ads (play-services-ads) AdView: a plain view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** Requests are accepted and never filled; the listener is not called. */
    public void loadAd(AdRequest request) {
    }

    /**
     * Always null, as nothing sets it; Google's AdView returns its configured size.
     */
    public AdSize getAdSize() {
        return adSize;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
