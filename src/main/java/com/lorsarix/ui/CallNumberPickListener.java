package com.lorsarix.ui;

import android.content.DialogInterface;

final class CallNumberPickListener
implements DialogInterface.OnClickListener {
    final ContactsFragment2 fragment;
    final String[] numbers;

    CallNumberPickListener(ContactsFragment2 contactsFragment2, String[] numbers) {
        this.fragment = contactsFragment2;
        this.numbers = numbers;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String number = this.numbers[which];
        if (number != null) {
            this.fragment.dialNumber(number);
        }
    }
}
