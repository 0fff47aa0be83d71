/*
 * View click handler that forwards the clicked view to SplashActivity.onSignUpClick.
 */
package com.lorsarix.ui;

import android.view.View;

/**
 * The splash screen's "create your account" link.
 */
final class SignUpClickListener implements View.OnClickListener {
    final SplashActivity activity;

    SignUpClickListener(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(View v) {
        activity.onSignUpClick(v);
    }
}
