package com.lorsarix.utilities;

import java.util.TimerTask;

/**
 * Task to stop the ToneHelper from playing when the duration has elapsed
 */

final class ToneStopTask extends TimerTask {

	final ToneHelper owner;

	ToneStopTask(ToneHelper outerRef) {

		this.owner = outerRef;
	}

	@Override
	public final void run() {

		// Takes the owner's lock so it cannot interleave with release. After a release it does
		// nothing.
		synchronized (owner.lock) {

			if (owner.toneGenerator == null)

				return;

			owner.toneGenerator.stopTone();
		}

	}
}
