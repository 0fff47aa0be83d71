/*
 * Plays the incoming-call ring and vibration, and the outgoing ringback tone, using static state
 * behind synchronized methods. startRinging picks a ringtone from preferences or the caller's
 * contact, may switch the audio mode, and starts looping playback and vibration. stopRinging
 * undoes all of that and must follow it. startCallTone and stopCallTone manage a separate
 * ToneGenerator, independent of ringing.
 */
package com.lorsarix.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.lorsarix.ServiceState;
import com.lorsarix.utilities.contacts.ContactRecord;

public final class AudioRouter {

	private static MediaPlayer mediaPlayer;
	private static Vibrator vibrator;
	/**
	 * Off 250 ms, on 1000, off 750, on 1000; vibrate is called with repeat index 1, so after the
	 * first pass the cycle loops from the first 1000 ms buzz.
	 */
	private static long[] vibratePattern = { 250, 1000, 750, 1000 };
	
	/**
	 * -1 means no mode is saved; any other value is the mode that stopRinging restores.
	 */
	private static int savedMode = -1;
	private static AudioManager audioManager;
	private static ServiceState state = ServiceState.getInstance();
	private static ToneGenerator toneGenerator;
	private static boolean ringing = false;
	
	public static synchronized void startRinging(Context context) {
		
		if (ringing)
			return;
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
	  if (vibrator == null)
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		int ringerMode = audioManager.getRingerMode();
		// Silent mode returns before ringing is set, so a later call tries again.
		if (ringerMode == AudioManager.RINGER_MODE_SILENT)
			return;
		
		if (mediaPlayer != null) {
			
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			
			mediaPlayer = null;
		}
		
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			try {
			
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				Uri ringURI = Uri.parse(prefs.getString("customring", Settings.System.DEFAULT_RINGTONE_URI.toString())); 

				boolean useContact = prefs.getBoolean("contactring", true);

				if (useContact) {
					try {
						ContactRecord info = ServiceState.getCallerInfo();
						if (info != null) {
							Uri customRingURI = info.getRingtone();
							if (customRingURI != null)
								ringURI = customRingURI;
						}
					} catch (Exception err) {
						// Fall through -- use default ring
					}
				}
				
				boolean setIn = prefs.getBoolean("setaudioin", false);
				boolean setOut = prefs.getBoolean("setaudioout", false); 

				// The mode is captured only while nothing is saved, so a repeat call cannot
				// overwrite the original with MODE_RINGTONE.
				if ((setIn || setOut) && savedMode == -1) {
					savedMode = audioManager.getMode();
					new StringBuilder("RingUtils getmode - ").append(savedMode);
					audioManager.setMode(AudioManager.MODE_RINGTONE);
				}

				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(context, ringURI);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setLooping(true);
				mediaPlayer.prepare();
				
			} catch (Throwable err) {
				// On any failure the player is released and nulled, so the call still vibrates if
				// enabled but plays no sound.
				if (mediaPlayer != null)
					mediaPlayer.release();
				mediaPlayer = null;
				Log.getStackTraceString(err);
			}
		}

		int silentVaSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER); 
		
		int globalVaSetting = 0;
		try {
			globalVaSetting = Settings.System.getInt(context.getContentResolver(), 
				"vibrate_when_ringing", 0);
		} catch (Throwable err) {
			Log.getStackTraceString(err);
		}


		// Vibration runs if any of the three holds, for example ringer mode normal with
		// vibrate_when_ringing set to 1.
		if (silentVaSetting == AudioManager.VIBRATE_SETTING_ON || 
		    globalVaSetting == 1 ||	
		    ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			vibrator.vibrate(vibratePattern, 1);
		}

		if (mediaPlayer != null)
			mediaPlayer.start();

		ringing = true;

	}

	public static synchronized void stopRinging() {
		
		if (vibrator != null)
			vibrator.cancel();
		
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.stop();
		
		if (mediaPlayer != null)
			mediaPlayer.release();

		if (savedMode != -1) {
			new StringBuilder("RingUtils setmode - ").append(savedMode);
			// audioManager is non-null here because savedMode is only set inside startRinging,
			// after audioManager is fetched.
			audioManager.setMode(savedMode);
			savedMode = -1;
		}
		
		mediaPlayer = null;
		ringing = false;
	}

	public static synchronized void startCallTone(Context context) {
		if (toneGenerator != null) {
			try {
				toneGenerator.stopTone();
				toneGenerator.release();
				toneGenerator = null;
			} catch (Throwable t) {
				
			}
		}
		
		CallHelper callHelper = CallHelper.getInstance(context);
		// The speaker is turned off first, and the tone plays on the CallHelper stream at maximum
		// volume; any failure leaves no tone playing.
		callHelper.setSpeakerOn(false);
		try {
			toneGenerator = new ToneGenerator(callHelper.getStreamType(), ToneGenerator.MAX_VOLUME);
			toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
		} catch (Throwable t) {
			
		}
	}
	
	public static synchronized void stopCallTone() {
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
