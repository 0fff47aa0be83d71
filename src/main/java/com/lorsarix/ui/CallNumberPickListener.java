/*
 * Dials the number the user picks from the dialog list built by CallContactListener.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class CallNumberPickListener
implements DialogInterface.OnClickListener {
    final ContactSearchFragment fragment;
    final String[] numbers;

    CallNumberPickListener(ContactSearchFragment fragment, String[] numbers) {
        this.fragment = fragment;
        this.numbers = numbers;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // which is the tapped item's position, so the dialog items and numbers must align index by
        // index; null entries are skipped.
        String number = this.numbers[which];
        if (number != null) {
            this.fragment.dialNumber(number);
        }
    }
}
