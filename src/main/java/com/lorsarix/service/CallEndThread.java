/*
 * Tears down a finished call on its own thread, in a set order. The log type is chosen from the
 * current flags before replaceFlags overwrites them, and the notification is refreshed only after
 * the new flags are set. The native hangup comes next, and the in-call screen is closed last, only
 * if it is showing.
 */
package com.lorsarix.service;

import android.media.ToneGenerator;

import com.lorsarix.ServiceState;
import com.lorsarix.utilities.AudioRouter;
import com.lorsarix.xmpp.XMPPJNI;

/**
 * Plays a tone, routes audio, logs the call, then sets the flags to 256 and hangs up.
 */
final class CallEndThread extends Thread {
    final LorsaRixService service;
    
    CallEndThread(LorsaRixService service) {
        super();
        this.service = service;
    }
    
    public final void run() {
        if (this.service.tonePlayer != null) {
            // playTone returns at once, so the 250 ms tone plays while the steps below run. With
            // no tone player the teardown goes on silently.
            this.service.tonePlayer.playTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 250);
        }

        AudioRouter.stopRinging();
        AudioRouter.stopCallTone();
        // Flag bit 512 selects call log type 0; any other state logs type 1.
        if ((ServiceState.getCurrentFlags() & 512) > 0) {
            this.service.logCall(ServiceState.getCallerNumber(), 0);
        }
        else {
            this.service.logCall(ServiceState.getCallerNumber(), 1);
        }

        // Set to exactly 256 before the hangup; DtmfDialTask and RestartAlarmTask both test for
        // this value.
        ServiceState.replaceFlags(256);
        // The notification is updated after the flags change, so it reflects the ended call.
        this.service.updateNotification();
        XMPPJNI.hangup();

        if (LorsaRixService.isInCallScreen()) {
            this.service.activityTracker.exit(service);
        }
    }
}
