package com.lorsarix.sms;

import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Background poller that feeds player progress to the UI thread.
 */
final class ProgressUpdateRunnable implements Runnable {
	final SeekBar seekBar;
	final SmsMessageAdapter adapter;
	final TextView timeView;

	ProgressUpdateRunnable(SmsMessageAdapter smsMessageAdapter, SeekBar seekBar, TextView timeView) {
		this.adapter = smsMessageAdapter;
		this.seekBar = seekBar;
		this.timeView = timeView;
	}

	@Override
	public final void run() {
		if (this.adapter.player != null) {
			MediaPlayer polled = this.adapter.player;
			int duration = this.adapter.player.getDuration();
			this.seekBar.setMax(duration);
			// Loops without sleeping and posts one UI update per pass. It ends when position
			// reaches duration, completed or paused is set, or the player is released or replaced.
			while (this.adapter.position < duration && !this.adapter.completed && !this.adapter.paused && this.adapter.player == polled) {
				if (this.adapter.player != null && !this.adapter.released) {
					try {
						// Exceptions from a player that is being released are ignored, and the
						// loop tries again.
						this.adapter.position = this.adapter.player.getCurrentPosition();
						this.adapter.handler.post(new TimeDisplayRunnable(this.adapter, this.timeView, duration, this.seekBar));
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
	}
}
