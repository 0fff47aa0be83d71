/*
 * Dialog 2's Ok button, which starts RemoveContactsTask with the fragment and its activity,
 * passing a null parameter array to execute.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class ClearCallLogListener implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	
	ClearCallLogListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		
		// clear the call log..
		new RemoveContactsTask(fragment, fragment.getActivity()).execute((Void[])null);

	}	
}
