/*
 * Contract for requesting and abandoning audio focus through a supplied AudioManager.
 */
package com.lorsarix.utilities.audio;

import android.media.AudioManager;

public interface AudioFocusController {
	public void requestFocus(AudioManager audioManager, int streamType);
	public void abandonFocus(AudioManager audioManager);
}
