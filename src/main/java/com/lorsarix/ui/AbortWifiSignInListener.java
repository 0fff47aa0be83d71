package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Abort" on LoginWebActivity's Wi-Fi filtering dialog: only closes it.
 */
final class AbortWifiSignInListener implements DialogInterface.OnClickListener {
    final LoginWebActivity activity;

    AbortWifiSignInListener(LoginWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
