/*
 * Focus-change callback registered by AudioFocusImpl; it holds its owner and takes no action on
 * any change.
 */
package com.lorsarix.utilities.audio;

import android.media.AudioManager;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	final AudioFocusImpl owner;

	AudioFocusListener(AudioFocusImpl owner) {
		this.owner = owner;
	}

    @Override
    public final void onAudioFocusChange(int focusChange) {
    }
}
