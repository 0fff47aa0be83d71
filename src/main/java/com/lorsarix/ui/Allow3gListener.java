package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The listener invoked for 'allow 3g' dialog status.
 */
final class Allow3gListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link LoginBaseActivity} used.
	 */
	final LoginBaseActivity activity;

	/**
	 * Instantiates the listener.
	 *
	 * @param owner the {@link LoginBaseActivity} to use.
	 */
	Allow3gListener(final LoginBaseActivity owner)
	{
		activity = owner;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final DialogInterface dialog, final int which)
	{
		final SharedPreferences.Editor preferencesEditor =
				activity.preferences.edit();
		preferencesEditor.putBoolean("allow3g", true);
		// commit() writes synchronously, so "allow3g" is stored before saveCredentialsAndStart
		// reads the preferences.
		preferencesEditor.commit();
		activity.saveCredentialsAndStart();
	}
}
