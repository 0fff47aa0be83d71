/*
 * Dialog 3's "Edit contact" button, which hands the fragment's activity and selectedNumber to
 * ContactUtils.editContact without checking the number for null.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

import com.lorsarix.utilities.contacts.ContactUtils;

final class EditContactListener implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	
	EditContactListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		ContactUtils.editContact(fragment.getActivity(), fragment.selectedNumber);
		
	}
	
}
