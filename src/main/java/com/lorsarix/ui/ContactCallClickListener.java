/*
 * Handles the call button in a contact's expanded row: it reads the name and ID back from the
 * row's text views, re-queries that contact, and gathers its numbers through ContactUtils. With
 * several numbers it offers a dialog of call descriptions, with one it dials at once, and with
 * none it shows a toast.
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

/**
 * Call button clicked against a contact
 */
final class ContactCallClickListener implements View.OnClickListener {

    final ContactsFragment fragment;
    final View row;

    ContactCallClickListener(ContactsFragment theFragment, View theRow) {
        fragment = theFragment;
        row = theRow;
    }

    @Override
    public final void onClick(View v) {
        String name = ((TextView) row.findViewById(R.id.contact_name)).getText().toString();
        String id = ((TextView) row.findViewById(R.id.contact_id)).getText().toString();
        // The row's contact_id view holds the _ID the adapter bound into it, and that value
        // selects the contact here.
        Cursor cursor = fragment.queryContact(id);
        ContactRecord contactRecord = ContactUtils.readAllContacts(fragment.getActivity(), name, cursor);
        String[] numberDescriptions = contactRecord.getCallDescriptions();
        String[] phoneNumbers = contactRecord.getNumbers();
        if (phoneNumbers.length > 0) {
            if (phoneNumbers.length > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(name);
                // Descriptions and numbers must keep the same order, because the dialog listener
                // picks the number by the tapped item's index.
                builder.setItems(numberDescriptions, new CallNumberDialogListener(fragment, phoneNumbers));
                builder.show();
            } else if (phoneNumbers[0] != null) {
                fragment.dialNumber(phoneNumbers[0]);
            }
        } else {
            Toast.makeText(fragment.getActivity(), "Failed to find number for contact", Toast.LENGTH_LONG).show();
        }
    }
}
