package com.lorsarix.ui;

import android.content.DialogInterface;

final class AccountCreationClickListener
implements DialogInterface.OnClickListener {
    final AccountCreationActivity activity;

    AccountCreationClickListener(AccountCreationActivity accountCreationActivity) {
        this.activity = accountCreationActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.onDialogConfirmed();
    }
}
