/*
 * Dialog 4's "Update contact" button, which opens a contact picker under request code 100;
 * CallLogFragment.onActivityResult then opens the picked contact for editing. If no app can handle
 * the pick intent, or anything throws, dialog 5 reports that no contacts app was found.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.R;

final class UpdateContactListener implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	
	UpdateContactListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		
		try 
		{
			final Intent pickContactIntent;
			pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			
			if(DeviceUtils.canHandleIntent(fragment.getActivity(), pickContactIntent) == true)
			{
				fragment.startActivityForResult(pickContactIntent, 100);
			}
			else
			{
				fragment.showDialog(5);
			}
		} 
		catch (Throwable e) 
		{
			fragment.getString(R.string.error_message);
			fragment.showDialog(5);
		}		
	}	
}
