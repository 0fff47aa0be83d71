package com.lorsarix.ui;

import android.app.AlertDialog;

/**
 * Runs after a failed sign-in on LoginActivity: reports the last status message.
 */
final class DismissRunnable implements Runnable {
    final LoginActivity activity;

    DismissRunnable(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(activity).setTitle("Failed to sign in").setCancelable(true)
                .setMessage(LoginActivity.statusMessage).setPositiveButton("Ok", null).show();
    }
}
