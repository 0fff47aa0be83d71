// Stand-in for Amazon Mobile Ads SDK InterstitialAd: never loads, never shows.
package com.amazon.device.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
    private AdListener listener;

    public InterstitialAd(Activity activity) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Requests are accepted and never filled; the listener is not called. */
    public boolean loadAd() {
        return true;
    }

    public boolean showAd() {
        return false;
    }
}
