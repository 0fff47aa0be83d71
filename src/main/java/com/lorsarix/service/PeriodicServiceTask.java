package com.lorsarix.service;

import java.util.TimerTask;

final class PeriodicServiceTask extends TimerTask {
    final LorsaRixService service;
    
    PeriodicServiceTask(LorsaRixService service) {
        super();
        this.service = service;
    }
    
    /**
     * Each timer run only calls LorsaRixService.disconnectCall.
     */
    public final void run() {
        LorsaRixService.disconnectCall();
    }
}
