package com.lorsarix.ui;

import android.view.View;

/**
 * The splash screen's login button.
 */
final class LoginClickListener2 implements View.OnClickListener {
    final SplashActivity activity;

    LoginClickListener2(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(View v) {
        activity.onLoginClick(v);
    }
}
