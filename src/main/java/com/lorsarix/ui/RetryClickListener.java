/*
 * Dialog click handler that calls LoginWebActivity.showLoginPage, whichever button or dialog fired
 * it.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Try again" on LoginWebActivity's no-network dialog: loads the login page again.
 */
final class RetryClickListener implements DialogInterface.OnClickListener {
    final LoginWebActivity activity;

    RetryClickListener(LoginWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showLoginPage();
    }
}
