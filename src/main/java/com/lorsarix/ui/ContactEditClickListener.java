/*
 * Handles the edit button on an expanded contact row. It reads the name and id from the row's text
 * views, asks ContactsFragment for a cursor over that contact, and builds a ContactRecord with
 * ContactUtils. It then opens the editor for the first number. The row is captured at
 * construction, so the listener always acts on the row it was bound to, not on the clicked view v.
 */
package com.lorsarix.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

/**
 * Action edit button clicked against a contact
 */
final class ContactEditClickListener implements View.OnClickListener {

    final ContactsFragment fragment;
    final View row;

    ContactEditClickListener(ContactsFragment theFragment, View theRow) {
        fragment = theFragment;
        row = theRow;
    }

    @Override
    public final void onClick(View v) {
        String name = ((TextView) row.findViewById(R.id.contact_name)).getText().toString();
        String id = ((TextView) row.findViewById(R.id.contact_id)).getText().toString();
        // The id is passed on exactly as the row's text view shows it.
        Cursor cursor = fragment.queryContact(id);
        ContactRecord contactRecord = ContactUtils.readAllContacts(fragment.getActivity(), name, cursor);
        String[] phoneNumbers = contactRecord.getNumbers();
        // Only entry 0 is ever edited. An empty number list shows a toast, and a null first entry
        // does nothing at all.
        if (phoneNumbers.length > 0) {
            if (phoneNumbers[0] != null) { //Open edit dialog
                ContactUtils.editContact(fragment.getActivity(), phoneNumbers[0]);
            }
        } else {
            Toast.makeText(fragment.getActivity(), "Failed to find number for contact", Toast.LENGTH_LONG).show();
        }
    }
}
