// Stand-in for Amazon Mobile Ads SDK AdLayout: a plain view that never shows an ad.
package com.amazon.device.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private AdSize adSize;
    private AdListener listener;

    public AdLayout(Activity activity, AdSize adSize) {
        super(activity);
        this.adSize = adSize;
    }

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Requests are accepted and never filled; the listener is not called. */
    public boolean loadAd(AdTargetingOptions options) {
        return true;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void destroy() {
    }
}
