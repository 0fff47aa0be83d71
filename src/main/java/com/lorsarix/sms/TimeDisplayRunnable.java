/*
 * Posted to the adapter's handler by the progress thread on each pass, it shows the shared
 * position against the duration and moves the seek bar to match.
 */
package com.lorsarix.sms;

import android.widget.SeekBar;
import android.widget.TextView;

final class TimeDisplayRunnable implements Runnable {
	final SeekBar seekBar;
	final SmsMessageAdapter adapter;
	final int duration;
	final TextView timeView;

	TimeDisplayRunnable(SmsMessageAdapter smsMessageAdapter, TextView timeView, int duration, SeekBar seekBar) {
		this.adapter = smsMessageAdapter;
		this.timeView = timeView;
		this.duration = duration;
		this.seekBar = seekBar;
	}

	@Override
	public final void run() {
		// Skipped while dragging, because setProgress would overwrite the drag's pendingSeek.
		if (!this.adapter.seeking) {
			this.timeView.setText(SmsMessageAdapter.formatTime(this.adapter.position) + "/" + SmsMessageAdapter.formatTime(this.duration));
			this.seekBar.setProgress(this.adapter.position);
		}
	}
}
