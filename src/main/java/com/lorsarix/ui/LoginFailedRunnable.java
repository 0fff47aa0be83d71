/*
 * Shows a cancelable "Failed to sign in" alert carrying LoginActivity's static statusMessage; the
 * Ok button has no listener, so it only dismisses.
 */
package com.lorsarix.ui;

import android.app.AlertDialog;

/**
 * Runs after a failed sign-in on LoginActivity: reports the last status message.
 */
final class LoginFailedRunnable implements Runnable {
    final LoginActivity activity;

    LoginFailedRunnable(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(activity).setTitle("Failed to sign in").setCancelable(true)
                .setMessage(LoginActivity.statusMessage).setPositiveButton("Ok", null).show();
    }
}
