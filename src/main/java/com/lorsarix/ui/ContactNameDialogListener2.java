package com.lorsarix.ui;

import android.content.DialogInterface;

final class ContactNameDialogListener2 implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	
	ContactNameDialogListener2(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// Create contact leads to the name entry dialog, and that dialog saves the contact.
		fragment.showDialog(1);
	}
	
}
