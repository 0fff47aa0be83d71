/*
 * Runnable that reports a failed ad request to the publisher's listener with the given status and
 * a null ad. If the listener throws, the error is logged instead of being rethrown.
 */
package com.inmobi.ads;

import com.inmobi.commons.core.utilities.Logger;
import com.inmobi.commons.core.utilities.Logger$InternalLogLevel;

final class InMobiInterstitial$1$2 implements Runnable {
    final InMobiInterstitial$InterstitialAdRequestListener val$inAppHandler;
    final InMobiInterstitial$1 val$outer;
    final InMobiAdRequestStatus val$requestStatus;

    InMobiInterstitial$1$2(InMobiInterstitial$1 outer, InMobiInterstitial$InterstitialAdRequestListener inAppHandler, InMobiAdRequestStatus inMobiAdRequestStatus) {
        this.val$outer = outer;
        this.val$inAppHandler = inAppHandler;
        this.val$requestStatus = inMobiAdRequestStatus;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            // The ad argument is null on this path, so the listener can only learn the outcome
            // from the status.
            this.val$inAppHandler.onAdRequestCompleted(this.val$requestStatus, null);
        } catch (Exception e) {
            Logger.log(Logger$InternalLogLevel.ERROR, InMobiInterstitial.TAG, "Publisher handler caused unexpected error");
        }
    }
}
