package com.lorsarix.service;

import android.view.KeyEvent;

import com.lorsarix.R;
import com.lorsarix.ServiceState;
import com.lorsarix.xmpp.XMPPJNI;

import java.util.TimerTask;

/**
 * Sends DTMF tones for a stored digit array, or the 1 key alone when no array was given.
 */
final class DtmfDialTask extends TimerTask {
    final LorsaRixService service;
    
    private int[] digits = null;
    
    public DtmfDialTask(LorsaRixService service, int[] data) {
        super();
        this.service = service;
        this.digits = data;
    }
    
    public final void run() {
        // Nothing is sent while the flags equal exactly 256, the value CallEndThread sets.
        if (ServiceState.getCurrentFlags() == 256) {
            return;
        }
        if (this.digits == null) {
            XMPPJNI.XMPPDialDTMF(KeyEvent.KEYCODE_1);
            return;
        }

        for (int i = 0; i < this.digits.length; ++i){
            int tone = this.digits[i];
            // Entries of -1 are skipped; sent tones are spaced 200 ms apart, and an interrupt only
            // cuts the wait short.
            if (tone != -1){
                this.service.getString(R.string.log_tag);
                XMPPJNI.XMPPDialDTMF(tone);
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {
                }
            }
        }

    }
}
