/*
 * Handles a tap on one entry of a phone-number choice dialog by dialing, through the contacts
 * fragment, the number at the tapped position.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * Make call to selected number (contacts)
 */
final class CallNumberDialogListener implements DialogInterface.OnClickListener {

    final ContactsFragment fragment;
    final String[] numbers;

    CallNumberDialogListener(ContactsFragment theFragment, String[] theNumbers) {
        fragment = theFragment;
        numbers = theNumbers;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        // The index comes from the dialog's item list, so numbers must line up position for
        // position with the items shown; a null entry dials nothing.
        String number = numbers[index];
        if (number != null) {
            fragment.dialNumber(number);
        }
    }
}
