/*
 * View click handler that forwards the clicked view to SplashActivity.onLoginClick.
 */
package com.lorsarix.ui;

import android.view.View;

/**
 * The splash screen's login button.
 */
final class SplashLoginClickListener implements View.OnClickListener {
    final SplashActivity activity;

    SplashLoginClickListener(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(View v) {
        activity.onLoginClick(v);
    }
}
