/*
 * Fetches a GCM token off the main thread, using the current provider as scope, and passes it to
 * onRegistrationId; any failure starts a GcmTokenRetryThread instead.
 */
package com.lorsarix.utilities.push;

import android.os.AsyncTask;

import com.google.android.gms.iid.InstanceID;

final class GcmTokenTask extends AsyncTask {
    final PushRegistrar registrar;

    GcmTokenTask(PushRegistrar registrar) {
        this.registrar = registrar;
    }
    
    @Override
	protected final Object doInBackground(Object... params) {
        try {
            InstanceID instanceId = InstanceID.getInstance(PushRegistrar.context);
            String token = instanceId.getToken("YOUR_GCM_SENDER_ID", PushRegistrar.getProvider());
            registrar.onRegistrationId(token);
        } catch (Exception e1) {
            // The retry thread calls fetchGcmToken, which runs a fresh task, since an AsyncTask
            // can execute only once.
            GcmTokenRetryThread retryTokenThread = new GcmTokenRetryThread(this);
            retryTokenThread.start();
        }

        return null;
    }
}
