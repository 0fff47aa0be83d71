/*
 * Shows a cancelable "Failed to sign in" alert carrying LoginWebActivity's static loginStatus; its
 * Ok button has no listener and only dismisses.
 */
package com.lorsarix.ui;

import android.app.AlertDialog;

/**
 * Runs after a failed sign-in on LoginWebActivity: reports the last status message.
 */
final class WebLoginFailedRunnable implements Runnable {
    final LoginWebActivity activity;

    WebLoginFailedRunnable(LoginWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(activity).setTitle("Failed to sign in").setCancelable(true)
                .setMessage(LoginWebActivity.loginStatus).setPositiveButton("Ok", null).show();
    }
}
