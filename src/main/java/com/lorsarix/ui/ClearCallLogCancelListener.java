/*
 * Dialog 2's Cancel button; it runs no action of its own, so the call log stays as it was.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class ClearCallLogCancelListener implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	
	ClearCallLogCancelListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		
	}	
}
