/*
 * Dialog button handler that passes the owning LoginWebActivity to the ActivityTracker singleton's
 * exit method, whichever button index is reported.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

import com.lorsarix.utilities.ActivityTracker;

/**
 * "Exit" on LoginWebActivity's no-network dialog: exits the app.
 */
final class ExitClickListener implements DialogInterface.OnClickListener {
    final LoginWebActivity activity;

    ExitClickListener(LoginWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ActivityTracker.getInstance().exit(activity);
    }
}
