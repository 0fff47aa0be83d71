package com.lorsarix.utilities.push;

/**
 * Starts ADM registration again after five minutes. It does nothing when the ADM class was absent
 * and admClient was never created.
 */
final class RegistrationRetryThread extends Thread {
    final PushRegistrar registrar;

    RegistrationRetryThread(PushRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public final void run() {
        // Only run this if the ADM client has been instantiated
        if (PushRegistrar.admClient == null)
            return;

        try {
            // 5 * 60 * 1000 ms is 300,000 ms, or five minutes.
            Thread.sleep(5 * 60 * 1000);
        } catch (Exception e) {
        }

        // Call to ADM server
        PushRegistrar.setForceRegistration();
        PushRegistrar.admClient.startRegister();
    }
}
