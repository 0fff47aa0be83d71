package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "No, Thanks" on the "Account email required" dialog: only closes it; the email is typed in.
 */
final class AccountPickerCancelListener implements DialogInterface.OnClickListener {
    final AccountCreationActivity activity;

    AccountPickerCancelListener(AccountCreationActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
