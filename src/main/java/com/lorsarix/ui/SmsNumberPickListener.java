package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorsarix.sms.SMSConversationActivity;

final class SmsNumberPickListener
implements DialogInterface.OnClickListener {
    final ContactsFragment2 fragment;
    final String[] numbers;

    SmsNumberPickListener(ContactsFragment2 contactsFragment2, String[] numbers) {
        this.fragment = contactsFragment2;
        this.numbers = numbers;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String number = this.numbers[which];
        if (number != null) {
            Intent intent = new Intent(this.fragment.getActivity(), SMSConversationActivity.class);
            intent.putExtra("CONTACT_NUMBER", number);
            this.fragment.startActivity(intent);
        }
    }
}
