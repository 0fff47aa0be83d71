/*
 * Timer task that dials a stored sequence of DTMF digit codes through XMPPJNI, one at a time, on
 * the timer's own thread.
 */
package com.lorsarix.utilities;

import com.lorsarix.ServiceState;
import com.lorsarix.xmpp.XMPPJNI;

import java.util.TimerTask;

/**
 * This task sends out a dtmf sequence, pausing 200ms after each digit.
 */
final class DtmfTask extends TimerTask {
    final CallHelper helper;
    private int[] dtmfDigits = null;
    public DtmfTask(CallHelper a_helper, int[] digitsToSend) {
        this.helper=a_helper;
        this.dtmfDigits = digitsToSend;
    }

    @Override
    public final void run()
    {
        // Sends nothing when the service flags equal exactly 256.
        if(ServiceState.getCurrentFlags() == 256L) {
            return;
        }
        // no sequence was passed in, return
        if(dtmfDigits == null)
            return;

        for(int i=0; i < this.dtmfDigits.length; i ++) {
            // Entries of -1 are skipped with no pause, so {1, -1, 2} sends two digits and sleeps
            // twice.
            if(this.dtmfDigits[i] != -1) {
                XMPPJNI.XMPPDialDTMF(this.dtmfDigits[i]);

                // just sleep 200ms
                try {
                    // An interrupt only cuts the current pause short; the loop keeps sending.
                    Thread.sleep(200);
                } catch(InterruptedException ex) {

                }
            }
        }
    }
}
