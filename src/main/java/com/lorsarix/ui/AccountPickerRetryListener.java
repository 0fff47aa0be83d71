/*
 * Calls launchAccountPicker on the owning AccountCreationActivity for any button press, so the
 * picker opens again each time the dialog is answered.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "OK" on the "Account email required" dialog: opens the account picker again.
 */
final class AccountPickerRetryListener implements DialogInterface.OnClickListener {
    final AccountCreationActivity activity;

    AccountPickerRetryListener(AccountCreationActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.launchAccountPicker();
    }
}
