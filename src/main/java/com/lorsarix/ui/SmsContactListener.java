/*
 * Opens an SMS conversation with the contact in a search result row. It reads the row's name and
 * id, has the fragment query the contact, and builds a record through ContactUtils. Several
 * numbers bring up a picker whose choice SmsNumberPickListener handles. A single number starts
 * SMSConversationActivity directly, with the number in the CONTACT_NUMBER extra.
 */
package com.lorsarix.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsarix.R;

import com.lorsarix.sms.SMSConversationActivity;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

final class SmsContactListener
implements View.OnClickListener {
    final ContactSearchFragment fragment;
    /**
     * The result row holding the contact_name and contact_id text views, read when the click
     * happens rather than when the listener is built.
     */
    final View row;

    SmsContactListener(ContactSearchFragment fragment, View view) {
        this.fragment = fragment;
        this.row = view;
    }

    @Override
    public final void onClick(View view) {
        String name = ((TextView)this.row.findViewById(R.id.contact_name)).getText().toString();
        Cursor cursor = this.fragment.queryContact(((TextView)this.row.findViewById(R.id.contact_id)).getText().toString());
        ContactRecord contactRecord = ContactUtils.readAllContacts(this.fragment.getActivity(), name, cursor);
        // These SMS-specific labels become the picker items and must match numbers position by
        // position.
        String[] descriptions = contactRecord.getSmsDescriptions();
        String[] numbers = contactRecord.getNumbers();
        if (numbers.length > 0) {
            if (numbers.length > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
                builder.setTitle(name);
                builder.setItems(descriptions, new SmsNumberPickListener(this.fragment, numbers));
                builder.show();
                return;
            }
            // A single null number leads to no action and no toast.
            if (numbers[0] != null) {
                Intent intent = new Intent(this.fragment.getActivity(), SMSConversationActivity.class);
                intent.putExtra("CONTACT_NUMBER", numbers[0]);
                this.fragment.startActivity(intent);
                return;
            }
        } else {
            Toast.makeText(this.fragment.getActivity(), "Failed to find number for contact", Toast.LENGTH_LONG).show();
        }
    }
}
