/*
 * Lets the user drag a row's seek bar to a new playback position, through adapter state shared
 * with the progress thread.
 */
package com.lorsarix.sms;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final PlayerViewHolder holder;
	final SmsMessageAdapter adapter;

	SeekBarChangeListener(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder holder) {
		this.adapter = smsMessageAdapter;
		this.holder = holder;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Every change is stored, including setProgress calls from TimeDisplayRunnable; only while
		// dragging is the preview shown, e.g. 65000 of 180000 ms reads 01:05/03:00.
		this.adapter.pendingSeek = progress;
		if (this.adapter.seeking && this.adapter.player != null) {
			int duration = this.adapter.player.getDuration();
			this.holder.durationView.setText(SmsMessageAdapter.formatTime(this.adapter.pendingSeek) + "/" + SmsMessageAdapter.formatTime(duration));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		this.adapter.seeking = true;
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		this.adapter.position = this.adapter.pendingSeek;
		if (this.adapter.player != null && !this.adapter.released) {
			this.adapter.player.seekTo(this.adapter.position);
		}
		this.adapter.seeking = false;
		// -1 means no drag is in progress.
		this.adapter.pendingSeek = -1;
	}
}
