/*
 * Dialog button handler that sets the auto-login preference on the owning LoginBaseActivity to
 * false and then calls its saveCredentialsAndStart. It edits the activity's own shared
 * preferences, so the activity sees the change.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.lorsarix.R;

/**
 * The listener used to turn WiFi network filtering off and sign in.
 */
final class ClearWifiRestrictionListener implements DialogInterface.OnClickListener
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
	ClearWifiRestrictionListener(final LoginBaseActivity owner)
	{
		activity = owner;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final DialogInterface dialog, final int which)
	{
		final SharedPreferences.Editor preferencesEditor = activity.preferences.edit();
		// The key comes from the same string resource the activity uses. The button index passed
		// as which is ignored.
		preferencesEditor.putBoolean(
				activity.getString(R.string.pref_key_auto_login), false);
		
		// commit() writes synchronously, so WiFi filtering is already off when saveCredentialsAndStart
		// runs.
		preferencesEditor.commit();
		activity.saveCredentialsAndStart();
	}
}
