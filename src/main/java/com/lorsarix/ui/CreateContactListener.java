/*
 * Dialog button handler for the call log screen. It asks CallLogFragment to show its dialog with
 * id 1, whichever button index arrives.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class CreateContactListener implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	
	CreateContactListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// Create contact leads to the name entry dialog, and that dialog saves the contact.
		fragment.showDialog(1);
	}
	
}
