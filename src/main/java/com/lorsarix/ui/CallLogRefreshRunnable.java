/*
 * Rebuilds the fragment's call log adapter, this time loading the recent calls cursor directly.
 */
package com.lorsarix.ui;

final class CallLogRefreshRunnable implements Runnable {
	
	final CallLogFragment fragment;
	
	CallLogRefreshRunnable(CallLogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void run() {
		fragment.rebuildAdapter(true);		
	}	
}
