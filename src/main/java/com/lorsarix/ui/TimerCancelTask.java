/*
 * Timer task scheduled by DtmfThread that ends DTMF mode on the call audio and cancels and clears
 * the shared DTMF timer, all under dtmfTimerLock.
 */
package com.lorsarix.ui;

import java.util.TimerTask;

final class TimerCancelTask extends TimerTask {

    final CallScreenActivity activity;

    TimerCancelTask(CallScreenActivity cs) {
        activity = cs;
    }

    @Override
    public final void run() {
            synchronized (CallScreenActivity.dtmfTimerLock) {
                if (activity.callAudio != null) {
                    activity.callAudio.setDtmfMode(false);
                }
                if (CallScreenActivity.dtmfTimer != null) {
                    CallScreenActivity.dtmfTimer.cancel();
                    CallScreenActivity.dtmfTimer.purge();
                    // Clearing the field lets the next key press see no timer and, with DTMF mode
                    // off, switch it on afresh.
                    CallScreenActivity.dtmfTimer = null;
                }
        }
    }
}
