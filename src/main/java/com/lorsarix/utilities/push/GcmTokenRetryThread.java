/*
 * Waits five minutes, ignoring interruption, then asks the task's registrar for a new GCM token,
 * so failed fetches keep repeating until one succeeds.
 */
package com.lorsarix.utilities.push;

final class GcmTokenRetryThread extends Thread {
    final GcmTokenTask task;

    GcmTokenRetryThread(GcmTokenTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(5 * 60 * 1000);
        } catch (Exception e2) {
        }

        task.registrar.fetchGcmToken();
    }
}
