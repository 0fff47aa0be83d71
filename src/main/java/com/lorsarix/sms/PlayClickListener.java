package com.lorsarix.sms;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lorsarix.R;

import java.io.File;

/**
 * Toggles play and pause for one audio attachment. Starting a different file replaces the shared
 * player.
 */
final class PlayClickListener implements View.OnClickListener {
	final PlayerViewHolder holder;
	final SmsMessageAdapter adapter;
	final String path;

	PlayClickListener(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder holder, String path) {
		this.adapter = smsMessageAdapter;
		this.holder = holder;
		this.path = path;
	}

	@Override
	public final void onClick(View v) {
		// Pausing sets paused so the progress thread exits. Resuming starts a new one. A tap on a
		// row whose file the player does not hold starts that file instead.
		if (this.adapter.player != null && this.adapter.player.isPlaying() && this.path.equals(this.adapter.playerPath)) {
			this.adapter.paused = true;
			if (this.adapter.player != null && this.adapter.player.isPlaying()) {
				this.adapter.player.pause();
				this.holder.playButton.setImageResource(android.R.drawable.ic_media_play);
			}
		} else {
			try {
				this.adapter.paused = false;
				// Resumes only when the existing player holds this file and has a position past 0.
				// Otherwise a new player is built from the file.
				if (this.adapter.player != null && !this.adapter.player.isPlaying() && this.adapter.player.getCurrentPosition() > 0
						&& this.path.equals(this.adapter.playerPath)) {
					this.adapter.startProgressUpdates(this.holder);
					this.adapter.player.start();
					return;
				}
				if (this.holder != null) {
					SeekBar seekBar = this.holder.seekBar;
					File file = new File(this.path);
					if (file.exists()) {
						Uri uri = Uri.fromFile(file);
						if (this.adapter.player != null) {
							// released is set before release so the polling thread leaves the old
							// player alone. completed is cleared so the new thread's loop can run.
							this.adapter.released = true;
							this.adapter.releasePlayer();
							this.adapter.completed = false;
						}
						this.adapter.player = new MediaPlayer();
						this.adapter.playerPath = this.path;
						this.adapter.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						this.adapter.player.setDataSource(this.adapter.context, uri);
						this.adapter.player.setOnCompletionListener(new PlaybackCompletionListener(this.adapter, seekBar));
						this.adapter.player.setOnPreparedListener(new PlaybackPreparedListener(this.adapter, this.holder));
						// Playback begins in PlaybackPreparedListener once preparation finishes.
						this.adapter.player.prepareAsync();
					}
				}
			} catch (Exception e) {
				// Failures in setDataSource or prepareAsync show a toast. A missing file does
				// nothing.
				Toast.makeText(this.adapter.context, "Failed to play audio file", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
