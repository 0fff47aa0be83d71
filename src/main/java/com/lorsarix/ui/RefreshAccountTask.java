/*
 * AsyncTask whose background step joins two stored strings and whose UI-thread step writes the
 * result to a preference summary.
 */
package com.lorsarix.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * Reads the stored account (user name and number) off the UI thread and shows it as the summary
 * of the Settings screen's username entry.
 */
final class RefreshAccountTask extends AsyncTask<Object, Void, String> {
	final Context context;
	final Settings settings;

	RefreshAccountTask(Context context, Settings settings) {
		this.context = context;
		this.settings = settings;
	}

	@Override
	protected String doInBackground(Object... params) {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Missing keys read as empty, so only the separating space remains.
		return prefs.getString("username", "") + " " + prefs.getString("ringto_number", "");
	}

	@Override
	protected void onPostExecute(String account) {
		Preference pref = settings.findPreference("username");
		// trim removes the lone space: "user1 " becomes "user1", two empty values give an empty
		// summary, and a missing preference is skipped.
		if (pref != null)
			pref.setSummary(account.trim());
	}
}
