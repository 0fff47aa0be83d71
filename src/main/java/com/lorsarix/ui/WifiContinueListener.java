/*
 * Dialog handler that stores false under the pref_key_auto_login key and then requests sign-in.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

import com.lorsarix.R;

/**
 * "Continue" on the splash screen's Wi-Fi filtering dialog: turns the filter off and signs in.
 */
final class WifiContinueListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    WifiContinueListener(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // commit saves synchronously, so the value is stored before requestSignIn runs.
        activity.prefs.edit().putBoolean(activity.getString(R.string.pref_key_auto_login), false).commit();
        SplashActivity.requestSignIn(activity, true);
    }
}
