package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.lorsarix.R;

/**
 * The listener used to handle 'clear auto-login' status.
 */
final class ClearAutoLoginListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link LoginBaseActivity} used.
	 */
	final LoginBaseActivity activity;

	/**
	 * Instantiates the listener.
	 *
	 * @param owner the {@link LoginBaseActivity}.
	 */
	ClearAutoLoginListener(final LoginBaseActivity owner)
	{
		activity = owner;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final DialogInterface dialog, final int which)
	{
		final SharedPreferences.Editor preferencesEditor = activity.preferences.edit();
		preferencesEditor.putBoolean(
				activity.getString(R.string.pref_key_auto_login), false);
		
		// commit() writes synchronously, so auto-login is already off when saveCredentialsAndStart
		// runs.
		preferencesEditor.commit();
		activity.saveCredentialsAndStart();
	}
}
