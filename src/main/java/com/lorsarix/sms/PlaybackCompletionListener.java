/*
 * Runs when playback ends: sets completed so the progress loop stops, zeroes the seek bar, and
 * zeroes it again 250 ms later in case a queued TimeDisplayRunnable moved it back.
 */
package com.lorsarix.sms;

import android.media.MediaPlayer;
import android.widget.SeekBar;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	final SeekBar seekBar;
	final SmsMessageAdapter adapter;

	PlaybackCompletionListener(SmsMessageAdapter smsMessageAdapter, SeekBar seekBar) {
		this.adapter = smsMessageAdapter;
		this.seekBar = seekBar;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		this.adapter.completed = true;
		this.adapter.player.setOnPreparedListener(null);
		this.seekBar.setProgress(0);
		this.adapter.handler.postDelayed(new SeekBarResetRunnable(this), 250);
	}
}
