/*
 * Posted 250 ms after playback completes to set the finished row's seek bar back to zero.
 */
package com.lorsarix.sms;

final class SeekBarResetRunnable implements Runnable {
	final PlaybackCompletionListener completionListener;

	SeekBarResetRunnable(PlaybackCompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	@Override
	public final void run() {
		this.completionListener.seekBar.setProgress(0);
	}
}
