package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Abort" on a splash screen network dialog: only closes the dialog.
 */
final class WifiAbortListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    WifiAbortListener(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
