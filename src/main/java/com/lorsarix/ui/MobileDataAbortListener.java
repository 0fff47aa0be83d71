package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Abort" on a splash screen network dialog: only closes the dialog.
 */
final class MobileDataAbortListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    MobileDataAbortListener(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
