/*
 * Runnable that hands a successful ad-request result to the publisher's listener, made up of a
 * NO_ERROR status and the loaded interstitial. Any exception thrown by the listener is caught and
 * logged rather than passed on.
 */
package com.inmobi.ads;

import com.inmobi.commons.core.utilities.Logger;
import com.inmobi.commons.core.utilities.Logger$InternalLogLevel;

final class InMobiInterstitial$1$1 implements Runnable {
    final InMobiInterstitial val$adEntity;
    final InMobiInterstitial$InterstitialAdRequestListener val$inAppHandler;
    final InMobiInterstitial$1 val$outer;

    InMobiInterstitial$1$1(InMobiInterstitial$1 outer, InMobiInterstitial$InterstitialAdRequestListener inAppHandler, InMobiInterstitial interstitialAd) {
        this.val$outer = outer;
        this.val$inAppHandler = inAppHandler;
        this.val$adEntity = interstitialAd;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Catching here keeps a faulty listener from throwing into whichever thread runs this
        // task. Only a fixed message is logged, and the exception itself is discarded.
        try {
            this.val$inAppHandler.onAdRequestCompleted(new InMobiAdRequestStatus(InMobiAdRequestStatus$StatusCode.NO_ERROR), this.val$adEntity);
        } catch (Exception e) {
            Logger.log(Logger$InternalLogLevel.ERROR, InMobiInterstitial.TAG, "Publisher handler caused unexpected error");
        }
    }
}
