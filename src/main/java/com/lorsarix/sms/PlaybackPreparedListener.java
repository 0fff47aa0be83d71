/*
 * Runs once prepareAsync finishes: clears released so the seek and progress code may use the
 * player, shows the pause icon, starts playback and only then starts the progress thread.
 */
package com.lorsarix.sms;

import android.media.MediaPlayer;

import com.lorsarix.R;

final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
	final PlayerViewHolder holder;
	final SmsMessageAdapter adapter;

	PlaybackPreparedListener(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder holder) {
		this.adapter = smsMessageAdapter;
		this.holder = holder;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		this.adapter.released = false;
		this.holder.playButton.setImageResource(android.R.drawable.ic_media_pause);
		this.adapter.player.start();
		this.adapter.startProgressUpdates(this.holder);
	}
}
