/*
 * AsyncTask that reads ServiceState.isActive in the background and sets the "regnotify" preference
 * summary on the UI thread.
 */
package com.lorsarix.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;

import com.lorsarix.ServiceState;

/**
 * Shows whether the service is signed in as the summary of the Settings screen's sign-in
 * notification entry.
 */
final class RefreshStatusTask extends AsyncTask<Object, Void, Boolean> {
	final Context context;
	final Settings settings;

	RefreshStatusTask(Context context, Settings settings) {
		this.context = context;
		this.settings = settings;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		return ServiceState.isActive();
	}

	@Override
	protected void onPostExecute(Boolean active) {
		Preference pref = settings.findPreference("regnotify");
		// Without a "regnotify" preference on the screen nothing is shown; true gives Signed in,
		// false Signed out.
		if (pref != null)
			pref.setSummary(active ? "Signed in" : "Signed out");
	}
}
