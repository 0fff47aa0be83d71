package com.lorsarix.utilities;

import java.util.TimerTask;

/**
 * Task to check for network availability and informing everyone else if
 * available
 */

final class NetworkCheckTask extends TimerTask {

	final NetworkKeeper outer;

	NetworkCheckTask(NetworkKeeper outerRef) {

		this.outer = outerRef;
	}

	@Override
	public final void run() {

		// Once the app state is active, the check cancels its own timer and skips register.
		if (NetworkKeeper.appState.isActive()) {

			NetworkKeeper.cancelTimer();

			return;
		}

		if (NetworkKeeper.isNetworkUsable()) {

			NetworkKeeper.service.register();
		}
	}
}
