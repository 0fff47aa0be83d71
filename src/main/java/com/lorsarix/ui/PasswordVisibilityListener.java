/*
 * Switches the account creation password field between masked and readable text as a checkable
 * button changes state.
 */
package com.lorsarix.ui;

import android.text.InputType;
import android.widget.CompoundButton;

final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    final AccountCreationActivity activity;

    PasswordVisibilityListener(AccountCreationActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            // Unchecked sets the text class with the password variation, which masks the
            // characters.
            activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            // Checked uses the visible-password variation so the characters show as typed.
            activity.passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }
}
