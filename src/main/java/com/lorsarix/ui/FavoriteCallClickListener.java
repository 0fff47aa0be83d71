/*
 * Call-button handler for a favorites row. It reads the contact name and id from the row and loads
 * the contact through FavoritesFragment.queryContacts and ContactUtils. It then calls the only
 * number directly, or shows a chooser of call labels when there are several.
 */
package com.lorsarix.ui;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

final class FavoriteCallClickListener implements View.OnClickListener {
	final FavoritesFragment owner;
	final View view;
	
	FavoriteCallClickListener(FavoritesFragment owner, View view) {
		this.owner = owner;
		this.view = view;
	}
	
	@Override
	public void onClick(View v) {
		final String contactName = ((TextView) view.findViewById(R.id.contact_name)).getText().toString();
		final String contactId = ((TextView) view.findViewById(R.id.contact_id)).getText().toString();
		final Cursor contactCursor = owner.queryContacts(contactId);
		final ContactRecord contact = ContactUtils.readAllContacts(owner.getActivity(), contactName, contactCursor);
		
		// The dialog lists these labels by position, while the chooser listener is handed the
		// numbers array in the same order.
		final String phoneLabels[] = contact.getCallDescriptions();
		final String phoneNumbers[] = contact.getNumbers();
		
		if (phoneNumbers.length > 0) {
			// Two or more numbers open a chooser titled with the contact name. Exactly one number
			// is passed to owner.callNumber unless it is null. No numbers shows a toast.
			if (phoneNumbers.length > 1) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
				builder.setTitle(contactName);
				builder.setItems(phoneLabels, new CallNumberChooserListener(owner, phoneNumbers));
				builder.show();
			}
			else {
				final String phone = phoneNumbers[0];
				if (phone != null) owner.callNumber(phone);
			}
		}
		else {
			Toast.makeText(owner.getActivity(), "Failed to find number for contact", Toast.LENGTH_LONG).show();
		}
	}
}
