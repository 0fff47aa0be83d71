/*
 * Editor action handler that calls attemptLogin for any action.
 */
package com.lorsarix.ui;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard action on LoginActivity's password field: logs in.
 */
final class PasswordActionListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    PasswordActionListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        activity.attemptLogin();
        // actionId and event are ignored; returning true consumes the action so the keyboard's
        // default handling does not follow.
        return true;
    }
}
