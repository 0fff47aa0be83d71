package com.lorsarix.ui;

import com.lorsarix.utilities.contacts.Callback;

final class CallLogRefreshCallback implements Callback {
	
	final CallLogFragment fragment;
	
	CallLogRefreshCallback(CallLogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onComplete() {				
		// Reloads the call log once the contact save task reports completion.
		fragment.reloadCallLog();
	}	
}
