/*
 * Checkbox listener that switches GrooVeIPLoginActivity's passwordField between readable and
 * masked text by swapping its input type.
 */
package com.lorsarix.ui;

import android.text.InputType;
import android.widget.CompoundButton;

final class LoginPasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener 
{
	final GrooVeIPLoginActivity activity;

	LoginPasswordVisibilityListener(GrooVeIPLoginActivity loginActivity) 
	{
		activity = loginActivity;
	}

	/**
	 * Shows or masks the password. Both branches put the cursor back at the end, because changing
	 * the input type moves it.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// The text class is OR-ed with the variation because a variation flag alone carries no
			// input class.
			activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			activity.passwordField.setSelection(activity.passwordField.getText().length());
		}
		else
		{
			activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			activity.passwordField.setSelection(activity.passwordField.getText().length());
		}
	}
}
