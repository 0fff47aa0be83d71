/*
 * Writes allow3g as true to the activity's preferences with a synchronous commit before calling
 * signIn, so the sign-in code already sees the stored choice when it runs.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Continue" on LoginWebActivity's mobile data dialog: allows 3G/4G calling and signs in.
 */
final class AllowMobileDataListener implements DialogInterface.OnClickListener {
    final LoginWebActivity activity;

    AllowMobileDataListener(LoginWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.prefs.edit().putBoolean("allow3g", true).commit();
        activity.signIn();
    }
}
