/*
 * Static, lock-guarded entry point for audio focus: initialize creates a single AudioFocusImpl
 * when the SDK check against FROYO passes, and the request and abandon calls forward to it. Until
 * initialize has run, or when the check fails, both calls do nothing.
 */
package com.lorsarix.utilities.audio;

import android.media.AudioManager;
import android.os.Build;

import com.lorsarix.utilities.DeviceUtils;

public final class AudioFocusManager {
	private static AudioFocusController controller;
	private static Object lock = new Object();

	public static void initialize() {
		synchronized(lock) {
            // Repeat calls keep the first controller.
            if (controller == null) {
                if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.FROYO))
                    controller = new AudioFocusImpl();
            }
		}
	}

    public static void requestFocus(AudioManager audioManager, int streamType) {
        synchronized(lock) {
            if ((DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.FROYO)) && (controller != null))
                controller.requestFocus(audioManager, streamType);
        }
    }

    public static void abandonFocus(AudioManager audioManager) {
        synchronized(lock) {
            if ((DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.FROYO)) && (controller != null))
                controller.abandonFocus(audioManager);
        }
    }
}
