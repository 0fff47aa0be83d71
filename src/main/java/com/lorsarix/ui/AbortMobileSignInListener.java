package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Abort" on LoginWebActivity's mobile data dialog: only closes it.
 */
final class AbortMobileSignInListener implements DialogInterface.OnClickListener {
    final LoginWebActivity activity;

    AbortMobileSignInListener(LoginWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
