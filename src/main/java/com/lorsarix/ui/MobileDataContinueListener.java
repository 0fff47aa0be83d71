/*
 * Dialog handler that stores allow3g as true and then requests sign-in.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Continue" on the splash screen's mobile data dialog: allows 3G/4G calling and signs in.
 */
final class MobileDataContinueListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    MobileDataContinueListener(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // commit writes synchronously, so the flag is saved before requestSignIn runs.
        activity.prefs.edit().putBoolean("allow3g", true).commit();
        SplashActivity.requestSignIn(activity, true);
    }
}
