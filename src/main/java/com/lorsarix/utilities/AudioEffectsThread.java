/*
 * Runs on its own thread to put the shared AudioManager into communication mode and then attach
 * echo cancellation, automatic gain control and noise suppression to one audio session. Each
 * effect it creates is stored in the CallHelper, so the helper holds those instances after run
 * ends. Any exception ends the remaining steps without a report.
 */
package com.lorsarix.utilities;

import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.lorsarix.R;

/**
 * This switches to communication mode and enables the available AudioEffects
 * on the given audio session
 */
final class AudioEffectsThread extends Thread {
    final CallHelper helper;
    /**
     * Session to attach effects to; 0 skips all effect setup, but the audio mode is still changed.
     */
    final int audioSessionId;
    AudioEffectsThread(CallHelper a_helper, int a_audioSessionId) {
        this.helper = a_helper;
        this.audioSessionId=a_audioSessionId;
    }

    @Override
    public final void run() {
        // A failure at any step, for example in setMode, abandons the rest of run, and effects
        // created before it stay in place.
        try {
            helper.context.getString(R.string.bluetoothsco);

            // The mode switch happens first and does not depend on the session id.
            helper.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            if (audioSessionId != 0) {
                if (AcousticEchoCanceler.isAvailable()) {
                    helper.context.getString(R.string.bluetoothsco);
                    // create can return null even after isAvailable reported true, so the result
                    // is checked before enabling; on null the helper field holds null.
                    helper.echoCanceler = AcousticEchoCanceler.create(audioSessionId);

                    if (helper.echoCanceler == null) {
                        helper.context.getString(R.string.bluetoothsco);
                    } else {
                        helper.echoCanceler.setEnabled(true);
                        helper.context.getString(R.string.bluetoothsco);
                    }
                }

                if (AutomaticGainControl.isAvailable()) {
                    helper.context.getString(R.string.bluetoothsco);
                    // Same pattern as the echo canceler. Each effect is handled independently, so
                    // one that is unavailable does not stop the others.
                    helper.gainControl = AutomaticGainControl.create(audioSessionId);

                    if (helper.gainControl == null) {
                        helper.context.getString(R.string.bluetoothsco);
                    } else {
                        helper.gainControl.setEnabled(true);
                        helper.context.getString(R.string.bluetoothsco);
                    }
                }

                if (NoiseSuppressor.isAvailable()) {
                    helper.context.getString(R.string.bluetoothsco);
                    helper.noiseSuppressor = NoiseSuppressor.create(audioSessionId);

                    if (helper.noiseSuppressor == null) {
                        helper.context.getString(R.string.bluetoothsco);
                    } else {
                        helper.noiseSuppressor.setEnabled(true);
                        helper.context.getString(R.string.bluetoothsco);
                    }
                }
            }

        } catch (Exception e) { }
    }
}
