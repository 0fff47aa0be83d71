/*
 * Listens for Bluetooth SCO audio state broadcasts, copies connect and disconnect into the
 * CallHelper's routingActive flag, and reapplies gains after each change.
 */
package com.lorsarix.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.lorsarix.R;

/**
 * This object handles updating lorsarix internal state in response
 * to the bluetooth audio state change.
 */
final class ScoStateReceiver extends BroadcastReceiver {
    final CallHelper helper;
    ScoStateReceiver(CallHelper a_helper) {
        this.helper = a_helper;
    }

    @Override
    public final void onReceive(Context a_context, Intent a_intent) {
        // Any Throwable is caught, so a failure here ends the broadcast handling quietly.
        try {
            String action = a_intent.getAction();
            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                // A missing extra yields -1, which matches neither branch; intermediate states
                // such as connecting are ignored as well.
                int state = a_intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {

                    helper.context.getString(R.string.bluetoothsco);

                    // The flag is updated before reapplyGains inside the same synchronized block,
                    // so reapplyGains runs after the flag already holds the new value.
                    synchronized (helper.routingActive) {
                        helper.routingActive = true;
                        // Bluetooth has connected, reapply the gains
                        helper.reapplyGains();
                    }
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {

                    helper.context.getString(R.string.bluetoothsco);

                    synchronized (helper.routingActive) {
                        helper.routingActive = false;
                        // Bluetooth has disconnected, reapply the gains
                        helper.reapplyGains();
                    }
                }
            }
        } catch (Throwable t) {
            helper.context.getString(R.string.bluetoothsco);
        }
    }
}
