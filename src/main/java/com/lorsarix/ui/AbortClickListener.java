package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Abort" on LoginActivity's mobile data dialog: only closes it.
 */
final class AbortClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    AbortClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
