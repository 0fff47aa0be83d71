/*
 * Sends one DTMF digit on a background thread and manages the shared timer that keeps call audio
 * in DTMF mode. When no timer is pending and the audio is not yet in DTMF mode, or when a timer is
 * pending, DTMF mode is switched on and a fresh timer is created. After the digit is sent and its
 * tone played, that timer gets a TimerCancelTask due one second later, which turns the mode off,
 * so keys pressed within the second keep extending it.
 */
package com.lorsarix.ui;

import com.lorsarix.xmpp.XMPPJNI;

import java.util.Timer;

/**
 * DTMF Thread
 */
final class DtmfThread extends Thread {

    final CallScreenActivity activity;
    final int digit;
    final int toneIndex;

    DtmfThread(CallScreenActivity cs, int theDigit, int theToneIndex) {
        super();
        activity = cs;
        digit = theDigit;
        toneIndex = theToneIndex;
        return;
    }

    //============================================================================================

    /**
     * Run Thread to Send DTMF
     */
    @Override
    public final void run() {

        int queue = 0;

        // The timer check and replacement run under dtmfTimerLock, the same lock TimerCancelTask
        // holds when it clears the timer.
        synchronized(CallScreenActivity.dtmfTimerLock) {
            if (CallScreenActivity.dtmfTimer == null) {
                if (!activity.callAudio.isDtmfMode()) {
                    queue = 1;
                }
            } else {
                // A pending timer is cancelled and replaced, so the one-second countdown starts
                // again from this key.
                CallScreenActivity.dtmfTimer.cancel();
                CallScreenActivity.dtmfTimer.purge();
                queue = 1; //Re-queue
            }
            if (queue != 0) {
                CallScreenActivity.dtmfTimer = new Timer(); //Set timer
            }
        }

        if (queue != 0) {
            activity.callAudio.setDtmfMode(true);
        }

        // dtmfLock serialises sending and tone playback so digits from overlapping threads do not
        // interleave.
        synchronized(CallScreenActivity.dtmfLock) {
            XMPPJNI.XMPPDialDTMF(digit); //Send DTMF
            activity.keypadFeedback.playDtmfTone(toneIndex);
        }

        if (queue != 0) {
            synchronized (CallScreenActivity.dtmfTimerLock) {
                // Read again because another thread may have replaced or cleared the timer since
                // the first locked section.
                if (CallScreenActivity.dtmfTimer != null) {
                    CallScreenActivity.dtmfTimer.schedule(new TimerCancelTask(activity), 1000L); //Schedule Timer
                }
            }
        }
    }
}
