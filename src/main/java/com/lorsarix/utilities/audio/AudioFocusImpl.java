/*
 * Requests and abandons permanent audio focus, using one flag so that a repeat request or release
 * is skipped while focus is already in that state.
 */
package com.lorsarix.utilities.audio;

import android.media.AudioManager;

public final class AudioFocusImpl implements AudioFocusController {
    /**
     * Static, so it is shared by every instance; the request step sets it whether or not the
     * manager granted focus.
     */
    private static boolean focusHeld = false;

    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioFocusListener(this);

    @Override
    public final void requestFocus(AudioManager audioManager, int streamType) {
        if (!focusHeld) {
            audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN);
            focusHeld = true;
        }
    }

    @Override
    public final void abandonFocus(AudioManager audioManager) {
        if (focusHeld) {
            audioManager.abandonAudioFocus(focusListener);
            focusHeld = false;
        }
    }
}
