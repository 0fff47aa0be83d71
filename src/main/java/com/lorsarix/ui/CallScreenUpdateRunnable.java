/*
 * Wraps a call-screen refresh in a Runnable so it can be posted or scheduled; running it calls
 * updateCallScreen.
 */
package com.lorsarix.ui;

/**
* Call Screen Update Runnable
*/
final class CallScreenUpdateRunnable implements Runnable {


    final CallScreenActivity activity;

    CallScreenUpdateRunnable(CallScreenActivity cs) {
        activity = cs;
    }

    @Override
    public final void run() {
        activity.updateCallScreen();
    }
}
