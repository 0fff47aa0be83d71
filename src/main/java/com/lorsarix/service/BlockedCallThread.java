/*
 * Runs the block sequence on its own thread so that its two sleeps do not stall the caller.
 * answerCall is called statically, while endCall goes through the stored service instance; a
 * failure at any step leaves the later steps undone.
 */
package com.lorsarix.service;

import com.lorsarix.R;
import com.lorsarix.xmpp.XMPPJNI;

/**
 * Handles a number found in the blocked list: it answers through the native client after 500 ms,
 * waits 500 ms more, then ends the call.
 */
final class BlockedCallThread extends Thread {

    //The service that is controlling us 
    final LorsaRixService service;
    final String number;

    //Create a new blocked call thread
    BlockedCallThread(LorsaRixService aService, String aPhoneNumber) {
        service = aService;
        number = aPhoneNumber;
    }

    @Override
    public final void run() {
        // Any exception, including an interrupt during sleep, skips the remaining steps.
        try {
            // Wait 500ms before blocking the caller
            Thread.sleep(500);

            // Answered as a call is accepted, so the hang-up below ends it with BYE.
            LorsaRixService.answerCall();

            // Wait another 500ms
            Thread.sleep(500);

            // End the call
            service.endCall();

        } catch (Exception e) {
            service.getString(R.string.Log_tag);
            new StringBuilder("Received an error blocking the phone number- ").append(number);
        }

        return;
    }

}
