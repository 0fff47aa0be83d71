package com.lorsarix.ui;

import com.lorsarix.utilities.CallLogDatabase;
import com.lorsarix.utilities.contacts.Callback;

final class CallLogRefreshCallback implements Callback {
	
	final CallLogFragment fragment;
	
	CallLogRefreshCallback(CallLogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onComplete() {				
		// The saved contact's name replaces "Unknown" in the log, then the log is reloaded.
		CallLogDatabase.updateCallName(fragment.selectedNumber, fragment.selectedName);
		fragment.reloadCallLog();
	}	
}
