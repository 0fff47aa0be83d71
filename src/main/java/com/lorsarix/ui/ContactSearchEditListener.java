/*
 * Edit-button handler for a row of the contact search list. The row's id text goes through
 * ContactSearchFragment.queryContact, and ContactUtils.readAllContacts turns the cursor and the
 * row's name into a record. The record's first number goes to ContactUtils.editContact.
 */
package com.lorsarix.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsarix.R;

import com.lorsarix.utilities.contacts.ContactUtils;

final class ContactSearchEditListener
implements View.OnClickListener {
    final ContactSearchFragment fragment;
    final View row;

    ContactSearchEditListener(ContactSearchFragment fragment, View view) {
        this.fragment = fragment;
        this.row = view;
    }

    @Override
    public final void onClick(View view) {
        String name = ((TextView)this.row.findViewById(R.id.contact_name)).getText().toString();
        Cursor cursor = this.fragment.queryContact(((TextView)this.row.findViewById(R.id.contact_id)).getText().toString());
        String[] numbers = ContactUtils.readAllContacts(this.fragment.getActivity(), name, cursor).getNumbers();
        // An empty list shows a toast. A null first entry falls through silently, and the return
        // after editContact only skips the end of the method.
        if (numbers.length > 0) {
            if (numbers[0] != null) {
                ContactUtils.editContact(this.fragment.getActivity(), numbers[0]);
                return;
            }
        } else {
            Toast.makeText(this.fragment.getActivity(), "Failed to find number for contact", Toast.LENGTH_LONG).show();
        }
    }
}
