/*
 * Edit-button handler for a favorites row. The row's id selects the contact through
 * FavoritesFragment.queryContacts, and ContactUtils.readAllContacts builds its record. The first
 * number is handed to ContactUtils.editContact.
 */
package com.lorsarix.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

final class FavoriteEditClickListener implements View.OnClickListener {
	final FavoritesFragment owner;
	final View view;
	
	FavoriteEditClickListener(FavoritesFragment owner, View view) {
		this.owner = owner;
		this.view = view;
	}
	
	@Override
	public void onClick(View v) {
		final String contactName = ((TextView) view.findViewById(R.id.contact_name)).getText().toString();
		final String contactId = ((TextView) view.findViewById(R.id.contact_id)).getText().toString();
		final Cursor contactCursor = owner.queryContacts(contactId);
		final ContactRecord contact = ContactUtils.readAllContacts(owner.getActivity(), contactName, contactCursor);
		
		final String phoneNumbers[] = contact.getNumbers();
		
		// Unlike the call and message handlers, other numbers are never offered and only entry 0
		// is used. A null entry does nothing, and an empty list shows a toast.
		if (phoneNumbers.length > 0) {
			final String phone = phoneNumbers[0];
			if (phone != null) ContactUtils.editContact(owner.getActivity(), phone);
		}
		else {
			Toast.makeText(owner.getActivity(), "Failed to find number for contact", Toast.LENGTH_LONG).show();
		}
	}
}
