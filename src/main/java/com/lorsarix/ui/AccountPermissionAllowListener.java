/*
 * Dialog button handler that calls requestAccountPermission on the AccountCreationActivity it was
 * built with, whatever button index arrives.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class AccountPermissionAllowListener
implements DialogInterface.OnClickListener {
    final AccountCreationActivity activity;

    AccountPermissionAllowListener(AccountCreationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.requestAccountPermission();
    }
}
