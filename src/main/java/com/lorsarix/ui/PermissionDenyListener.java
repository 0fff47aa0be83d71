package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Deny" on the account permission rationale: only closes the dialog; the email is typed in.
 */
final class PermissionDenyListener implements DialogInterface.OnClickListener {
    final AccountCreationActivity activity;

    PermissionDenyListener(AccountCreationActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
