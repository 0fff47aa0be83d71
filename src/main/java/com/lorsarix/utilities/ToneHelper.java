package com.lorsarix.utilities;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.Timer;

/**
 * Helper class to play tones for a given duration
 */
public class ToneHelper {

	protected boolean useSystemVolume = false;

	protected int streamType = AudioManager.STREAM_VOICE_CALL;

	protected Context context = null;

	protected ToneGenerator toneGenerator = null;

	protected final Object lock = new Object();

	protected Timer timer = null;

	/**
	 * Object which takes a context of the active application and the stream
	 * type which it takes from the <code>CallHelper</code> class
	 * 
	 * @param context
	 * @param useSystemVolume
	 * 
	 */
	public ToneHelper(final Context context, final boolean useSystemVolume) {

		this.context = context;

		this.useSystemVolume = useSystemVolume;

		// With system volume, the stream comes from CallHelper. Otherwise tones play on
		// STREAM_MUSIC.
		if (useSystemVolume)

			this.streamType = CallHelper.getInstance(this.context)
					.getStreamType();

		else

			this.streamType = AudioManager.STREAM_MUSIC;

		initialize();
	}

	/**
	 * Initializes a timer and a tone generator object
	 */
	public void initialize() {

		synchronized (this.lock) {

			if (this.timer == null)

				this.timer = new Timer();

			if (this.toneGenerator == null) {

				try {

					// Volume 80 on ToneGenerator's 0 to 100 scale. If construction throws,
					// toneGenerator stays null and playTone does nothing.
					this.toneGenerator = new ToneGenerator(this.streamType, 80);

				} catch (RuntimeException ignore) {

					this.toneGenerator = null;
				}
			}
		}
	}

	/**
	 * Releases the tone generator and timer objects
	 */
	public final void release() {

		// After release, initialize must run again before tones can play. Until then playTone
		// returns early.
		synchronized (this.lock) {

			if (this.toneGenerator != null) {

				this.toneGenerator.release();

				this.toneGenerator = null;
			}

			if (this.timer != null) {

				this.timer.cancel();

				this.timer.purge();

				this.timer = null;
			}

		}
	}

	/**
	 * Plays a specified tone for a specific duration
	 * 
	 * @param toneType
	 * @param durationMs
	 */
	public final void playTone(int toneType, int durationMs) {

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// Tones play only in normal ringer mode, never in silent or vibrate mode.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

			synchronized (this.lock) {

				if (this.toneGenerator == null)

					return;

				this.toneGenerator.startTone(toneType);

				// Each call schedules its own stop. A tone started before an earlier stop fires is
				// cut short by that earlier stop.
				this.timer.schedule(new ToneStopTask(this), durationMs);
			}
		}

	}

}
