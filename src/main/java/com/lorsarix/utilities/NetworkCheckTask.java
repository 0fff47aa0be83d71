package com.lorsarix.utilities;

import com.lorsarix.service.LorsaRixService;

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

		// Read once: releaseAll may clear the service on another thread after the check.
		LorsaRixService current = NetworkKeeper.service;

		if (NetworkKeeper.isNetworkUsable() && current != null) {

			current.register();
		}
	}
}
