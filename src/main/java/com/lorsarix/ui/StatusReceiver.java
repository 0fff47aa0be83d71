/*
 * Broadcast receiver that passes the boolean "Status" extra to SplashActivity.onStateChanged.
 */
package com.lorsarix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the service's sign-in status broadcast (extra "Status") for the splash screen.
 */
final class StatusReceiver extends BroadcastReceiver {
    final SplashActivity activity;

    StatusReceiver(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without the extra reports false.
        activity.onStateChanged(intent.getBooleanExtra("Status", false));
    }
}
