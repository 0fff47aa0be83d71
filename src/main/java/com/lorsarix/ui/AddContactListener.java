/*
 * Handles dialog 0's "Add contact" button by opening dialog 4, where the user chooses between
 * creating and updating a contact.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class AddContactListener implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	
	AddContactListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		fragment.showDialog(4);

		
	}
	
}
