/*
 * Forwards Amazon interstitial ad callbacks to the Google mediation listener held by an
 * AmazonCustomEventInterstitial, translating Amazon error codes and recording each outcome through
 * InterstitialAdHelper.trackEvent. The listener keeps no state of its own. It sets the
 * interstitial's showPending flag on load, clears it on failure, and reads the interstitial's
 * mediationListener on every callback.
 */
package com.lorsarix.utilities;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.google.android.gms.ads.AdRequest;
import com.lorsarix.utilities.ads.InterstitialAdHelper;

/**
 * This interstitial listener forwards the load, failure and dismiss events of Amazon's
 * default ad listener to the mediation listener.
 */
final class AmazonInterstitialAdListener extends DefaultAdListener {
    /**
     * Owner whose mediationListener receives every forwarded event and whose showPending flag this
     * listener updates.
     */
    final AmazonCustomEventInterstitial interstitial;
    AmazonInterstitialAdListener(AmazonCustomEventInterstitial a_interstitial) {
        this.interstitial = a_interstitial;
    }

    /**
     * Sets showPending before notifying the mediation listener, so the flag is already true while
     * that listener runs, then records a Loaded event.
     */
    @Override
    public final void onAdLoaded(Ad ad, AdProperties adProperties) {
        // Notify the mediation listener when the ad is loaded.
        interstitial.showPending = true;
        interstitial.mediationListener.onAdLoaded();

        InterstitialAdHelper.trackEvent("Amazon-CE", "Interstitial", "Loaded");
        return;
    }

    @Override
    public final void onAdFailedToLoad(Ad ad, AdError error) {
        // Convert the error to the appropriate Google Mobile Ads errorCode before notifying
        // the mediation listener.
        String errorCode = error.getCode().toString();
        // Matches on the code's string form. For example, NO_FILL maps to ERROR_CODE_NO_FILL, and
        // any code other than these three falls through to ERROR_CODE_INTERNAL_ERROR.
        if (errorCode.equals("REQUEST_ERROR")) {
            interstitial.mediationListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else if (errorCode.equals("NETWORK_ERROR")) {
            interstitial.mediationListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        } else if (errorCode.equals("NO_FILL")) {
            interstitial.mediationListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        } else {
            interstitial.mediationListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
        // Cleared only after the mediation listener has been told of the failure.
        interstitial.showPending=false;
        InterstitialAdHelper.trackEvent("Amazon-CE", "Interstitial", "Fail");
    }

    @Override
    public final void onAdDismissed(Ad ad) {
        // Only forwards the close; showPending is left unchanged and no event is tracked here.
        interstitial.mediationListener.onAdClosed();
    }
}
