/*
 * Stores allow3g as true with a synchronous commit, so the flag is written before
 * LoginActivity.startSignIn(true) runs. The button index is ignored.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Continue" on LoginActivity's mobile data dialog: allows 3G/4G calling and signs in.
 */
final class ContinueClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    ContinueClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.preferences.edit().putBoolean("allow3g", true).commit();
        activity.startSignIn(true);
    }
}
