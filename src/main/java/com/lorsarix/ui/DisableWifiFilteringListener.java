/*
 * Stores the auto-login preference as false with a synchronous commit, so it is written before
 * LoginWebActivity.signIn runs. The button index is ignored.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

import com.lorsarix.R;

/**
 * "Continue" on LoginWebActivity's Wi-Fi filtering dialog: turns the filter off and signs in.
 */
final class DisableWifiFilteringListener implements DialogInterface.OnClickListener {
    final LoginWebActivity activity;

    DisableWifiFilteringListener(LoginWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.prefs.edit().putBoolean(activity.getString(R.string.pref_key_auto_login), false).commit();
        activity.signIn();
    }
}
