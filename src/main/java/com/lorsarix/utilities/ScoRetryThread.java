/*
 * Briefly turns the speaker on and then off through the CallHelper on a separate thread, half a
 * second apart.
 */
package com.lorsarix.utilities;

/**
 * This thread toggles the speaker on and off after short delays
 */
final class ScoRetryThread extends Thread {
    final CallHelper helper;
    ScoRetryThread(CallHelper a_helper) {
        this.helper = a_helper;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(500);
            helper.setSpeakerOn(true);
            Thread.sleep(500);
            helper.setSpeakerOn(false);
        } catch (InterruptedException e) {

        }
        // Runs even after an interrupt, so the speaker always ends off.
        helper.setSpeakerOn(false);
    }
}
