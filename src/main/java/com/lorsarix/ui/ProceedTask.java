/*
 * Runnable for SplashActivity that reveals the loginParent view and then shows a cancelable alert
 * with the static lastError.
 */
package com.lorsarix.ui;

import android.app.AlertDialog;
import android.view.View;

import com.lorsarix.R;

/**
 * Runs after a failed sign-in from the splash screen: reports the last error and offers the
 * login / sign-up choice.
 */
final class ProceedTask implements Runnable {
    final SplashActivity activity;

    ProceedTask(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        // Made visible first, so the login and sign-up controls are on screen behind the dialog
        // once it is dismissed.
        activity.findViewById(R.id.loginParent).setVisibility(View.VISIBLE);
        new AlertDialog.Builder(activity).setTitle("Failed to sign in").setCancelable(true)
                .setMessage(SplashActivity.lastError).setPositiveButton("Ok", null).show();
    }
}
