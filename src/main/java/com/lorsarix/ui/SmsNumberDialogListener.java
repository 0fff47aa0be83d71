/*
 * Handles a tap in the SMS number-choice dialog by opening SMSConversationActivity for the number
 * at the tapped position, passed under the CONTACT_NUMBER extra.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorsarix.sms.SMSConversationActivity;

/**
 * Start new SMS to number (contacts)
 */
final class SmsNumberDialogListener implements DialogInterface.OnClickListener {

    final ContactsFragment fragment;
    final String[] numbers;

    SmsNumberDialogListener(ContactsFragment theFragment, String[] theNumbers) {
        fragment = theFragment;
        numbers = theNumbers;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        // The index maps straight into numbers, so the dialog items must have been built in the
        // same order; a null entry opens nothing.
        String number = numbers[index];
        if (number != null) {
            //Open Chat Page
            Intent intent = new Intent(fragment.getActivity(), SMSConversationActivity.class);
            intent.putExtra("CONTACT_NUMBER", number);
            fragment.startActivity(intent);
        }
    }
}
