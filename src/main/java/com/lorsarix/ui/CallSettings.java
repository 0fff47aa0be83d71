/*
 * Runs the call audio settings screen and keeps four gain values (speaker, microphone, earpiece
 * and microphone input) in the app's default shared preferences. The screen is rebuilt from the
 * call_settings XML on every start. Each gain preference sends its changes to onPreferenceChange,
 * which writes the integer itself and then asks CallHelper to reapply the gains. The activity
 * binds to LorsaRixService and registers with ActivityTracker for its lifetime, and undoes both in
 * onDestroy.
 */
package com.lorsarix.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.CallHelper;
import com.lorsarix.R;

public class CallSettings extends PreferenceActivity implements ServiceConnection,
		Preference.OnPreferenceChangeListener {
	private LorsaRixService lorsarixService = null;
	/**
	 * Set in onCreate and cleared when onDestroy unbinds, so unbindService runs at most once per
	 * binding.
	 */
	private boolean bound = false;
	private SharedPreferences preferences = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BIND_AUTO_CREATE starts the service if needed; the binder only arrives later in
		// onServiceConnected, so lorsarixService is null until then.
		bindService(new Intent(this, LorsaRixService.class), this,
				Context.BIND_AUTO_CREATE);

		bound = true;

		ActivityTracker.getInstance().trackActivity(this);

		// Default shared preferences of the app
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();
		// Clearing the existing screen first stops repeated onStart calls, such as after returning
		// from another app, from adding the XML items a second time.
		PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		if (preferenceScreen != null) {
			preferenceScreen.removeAll();
		}
		addPreferencesFromResource(R.xml.call_settings);
		PreferenceScreen root = this.getPreferenceScreen();
		// Each of the four keys must be declared in call_settings, because findPreference returns
		// null for an unknown key and the next call would throw.
		Preference speakerPref = findPreference("speakergain");
		speakerPref.setOnPreferenceChangeListener(this);

		Preference micPref = findPreference("micgain");
		micPref.setOnPreferenceChangeListener(this);

		Preference earPref = findPreference(getString(R.string.ear_gain_key));
		earPref.setOnPreferenceChangeListener(this);

		Preference micInPref = findPreference(getString(R.string.mic_in_gain_key));
		micInPref.setOnPreferenceChangeListener(this);

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Keys are compared case-insensitively. Returning false tells the framework not to store
		// or apply the value itself; the handler commits it under the same key, so moving a slider
		// to 7 has stored 7 by the time reapplyGains runs.
		if (preference.getKey().equalsIgnoreCase("speakergain")) {
			Integer val = (Integer) newValue;

			Editor editor = preference.getEditor();
			editor.putInt("speakergain", val);
			editor.commit();
			CallHelper.getInstance(this).reapplyGains();
			return false;
		} else if (preference.getKey().equalsIgnoreCase("micgain")) {
			Integer val = (Integer) newValue;

			Editor editor = preference.getEditor();
			editor.putInt("micgain", val);
			editor.commit();
			CallHelper.getInstance(this).reapplyGains();
			return false;
		} else if (preference.getKey().equalsIgnoreCase(
				getString(R.string.ear_gain_key))) {
			Integer val = (Integer) newValue;

			Editor editor = preference.getEditor();
			editor.putInt(getString(R.string.ear_gain_key), val);
			editor.commit();
			CallHelper.getInstance(this).reapplyGains();
			return false;
		} else if (preference.getKey().equalsIgnoreCase(
				getString(R.string.mic_in_gain_key))) {
			Integer val = (Integer) newValue;

			Editor editor = preference.getEditor();
			editor.putInt(getString(R.string.mic_in_gain_key), val);
			editor.commit();
			CallHelper.getInstance(this).reapplyGains();
			return false;
		}
		// Any other key gets the framework's normal handling.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityTracker.getInstance().untrackActivity(this);

		if (bound) {
			unbindService(this);
			bound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		lorsarixService = ((ServiceBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		lorsarixService = null;
	}

}
