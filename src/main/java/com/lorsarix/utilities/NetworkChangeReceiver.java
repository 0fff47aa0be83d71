/*
 * Forwards every received broadcast, whatever its action or extras, to the NetworkKeeper given at
 * construction; the receiver holds no state of its own.
 */
package com.lorsarix.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the service for connectivity changes: each one runs
 * NetworkKeeper.refreshNetworkState, which signs in again on a usable network or stops and starts
 * the minute check, and takes or releases the Wi-Fi and wake locks.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {
	private final NetworkKeeper keeper;

	public NetworkChangeReceiver(NetworkKeeper keeper) {
		this.keeper = keeper;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		keeper.refreshNetworkState();
	}
}
