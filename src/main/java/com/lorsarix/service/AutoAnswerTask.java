package com.lorsarix.service;

import java.util.TimerTask;

/**
 * A TimerTask that answers the current call when it fires. It stores the service, but run only
 * uses the static answerCall.
 */
final class AutoAnswerTask extends TimerTask {
    final LorsaRixService service;
    
    AutoAnswerTask(LorsaRixService service) {
        super();
        this.service = service;
    }
    
    /**
     * Each timer run only calls LorsaRixService.answerCall.
     */
    public final void run() {
        LorsaRixService.answerCall();
    }
}
