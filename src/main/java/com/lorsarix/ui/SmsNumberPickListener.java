/*
 * Starts an SMS conversation with the number picked from the dialog built by SmsContactListener,
 * passing it as the CONTACT_NUMBER extra.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorsarix.sms.SMSConversationActivity;

final class SmsNumberPickListener
implements DialogInterface.OnClickListener {
    final ContactSearchFragment fragment;
    final String[] numbers;

    SmsNumberPickListener(ContactSearchFragment fragment, String[] numbers) {
        this.fragment = fragment;
        this.numbers = numbers;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // which indexes the tapped item, so the dialog's items and numbers must align; a null
        // entry is ignored and no activity starts.
        String number = this.numbers[which];
        if (number != null) {
            Intent intent = new Intent(this.fragment.getActivity(), SMSConversationActivity.class);
            intent.putExtra("CONTACT_NUMBER", number);
            this.fragment.startActivity(intent);
        }
    }
}
