/*
 * Dialog 1's Ok button: it dismisses the dialog, then passes the name field to
 * onContactNameEntered, which reads the trimmed text and saves it or requests permission.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.widget.EditText;

final class ContactNameConfirmListener implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	final EditText nameInput;
	
	ContactNameConfirmListener(CallLogFragment fragment,EditText nameInput) {
		this.fragment = fragment;
		this.nameInput = nameInput;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		dialog.dismiss();
		
		fragment.onContactNameEntered(nameInput);
		
	}

}
