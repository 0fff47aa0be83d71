/*
 * Handles Amazon Device Messaging callbacks. A new registration id goes to the shared
 * PushRegistrar, and a registration error asks it to retry. Unregistration does nothing. A
 * message's "default" extra is forwarded to the registrar's listeners.
 */
package com.lorsarix.service;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.lorsarix.utilities.push.PushRegistrar;

public class ADMMessageHandler extends ADMMessageHandlerBase {
    private static PushRegistrar registrar;

    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
        // This static field is reassigned by each handler that is constructed.
        registrar = PushRegistrar.getInstance(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    protected void onRegistered(String newRegistrationId) {
        registrar.onRegistrationId(newRegistrationId);
    }

    protected void onUnregistered(String oldRegistrationId) {

    }

    protected void onRegistrationError(String s) {
        registrar.retryRegistration();
    }

    protected void onMessage(final Intent intent) {
        final Bundle extras = intent.getExtras();
        // Messages whose extras bundle is empty are skipped.
        if (!extras.isEmpty())
            PushRegistrar.notifyListeners(extras.getString("default"));
    }
}
