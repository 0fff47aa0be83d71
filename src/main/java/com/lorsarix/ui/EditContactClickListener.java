/*
 * Handles the row's edit icon: with no stored name it opens dialog 4 to create or update a
 * contact, otherwise ContactUtils.editContact edits by selectedNumber.
 */
package com.lorsarix.ui;

import android.view.View;

import com.lorsarix.utilities.contacts.ContactUtils;

final class EditContactClickListener implements View.OnClickListener {

	final CallLogFragment fragment;
	
	EditContactClickListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
	
		if(fragment.selectedName == null)
		{
			fragment.showDialog(4);				
		}
		else
		{
			ContactUtils.editContact(fragment.getActivity(), fragment.selectedNumber);
		}
		
	}
	
}
