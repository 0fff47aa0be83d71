/*
 * Presents the app's preference screen and applies many settings to the running service or the
 * native audio layer as soon as they change. onCreate binds to LorsaRixService and registers a
 * broadcast receiver. onStart rebuilds the preference tree and sets which items are enabled from
 * the stored values. onPreferenceChange then dispatches on the preference key to check, store or
 * act on each new value. The service reference, the shared preferences and a hidden preference
 * used only to reach an editor are shared by these callbacks; the service field is set only once
 * onServiceConnected has run and is cleared on disconnect.
 */
package com.lorsarix.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorsarix.ServiceState;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.ui.notification.CallNotificationManager;
import com.lorsarix.ui.utilities.ListPrefLongSummary;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.NetworkKeeper;
import com.lorsarix.utilities.PasswordCipher;
import com.lorsarix.utilities.PhoneStart;
import com.lorsarix.xmpp.XMPPJNI;
import com.lorsarix.R;

/**
 * Preference screen for the app. It stays bound to LorsaRixService so that changes can take effect
 * right away. When onPreferenceChange returns false, the framework does not persist the new value.
 */
public class Settings extends android.preference.PreferenceActivity implements ServiceConnection, Preference.OnPreferenceChangeListener
{

	/**
	 * Removed from the screen in onStart but kept here, so that its getEditor can write values
	 * such as the encrypted password, username and wake-lock flags straight into shared
	 * preferences.
	 */
	private Preference encryptedPasswordPref = null;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the change handlers call
	 * register, setKeepAliveInterval and stopForeground on it.
	 */
	private LorsaRixService service = null;
	/**
	 * Guards unbindService in onDestroy so that the binding made in onCreate is released once.
	 */
	private boolean bound = false;
	private AccountMenuHandler settingsHelper = AccountMenuHandler.getInstance();
	private NetworkKeeper configUpdater = new NetworkKeeper();
	/**
	 * Default shared preferences, assigned at the end of onCreate; onStart and the change handlers
	 * read current values from it.
	 */
	SharedPreferences sharedPrefs = null;
	private Activity activity = null;
	private BroadcastReceiver actionReceiver;
	private ServiceState appState = ServiceState.getInstance();
	private Button button = null;
	/**
	 * Dialer choice waiting on the CALL_PHONE permission result; it is written to preferences only
	 * in onRequestPermissionsResult.
	 */
	private String dialerValue = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Analytics are sent only when the service has already set its static tracker.
		if(LorsaRixService.tracker != null) {
			LorsaRixService.tracker.setScreenName("Settings");
			LorsaRixService.tracker.send(new HitBuilders.EventBuilder().setCategory("Screen").setAction("On Create").setLabel( "Enter").setValue(1).build());
		}

		super.onCreate(savedInstanceState);

		// bind to LorsaRixService to make real-time changes easier (like registration on settings changes)
		bindService(new Intent(this, LorsaRixService.class), this, Context.BIND_AUTO_CREATE);
		bound = true;

		actionReceiver = new MandatoryUpdateReceiver(this);

		IntentFilter actionFilters = new IntentFilter();
		actionFilters.addAction(getString(R.string.action_mandatory_update));

		// Listens only for the mandatory-update action; RECEIVER_NOT_EXPORTED keeps other apps
		// from delivering to it, and onDestroy unregisters it.
		registerReceiver(actionReceiver, actionFilters, RECEIVER_NOT_EXPORTED);

		// Paired with the unregister call in onDestroy.
		ActivityTracker.getInstance().register(this);

		activity = this;

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			// Walks three parents up from the framework list view to reach the LinearLayout that
			// holds the screen, so the toolbar can be inserted above the list; if the layout
			// differs, the cast or a null parent throws and is caught below, and the screen shows
			// no toolbar.
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();

			LayoutInflater mInflater = LayoutInflater.from(this);
			View myLayout = mInflater.inflate(R.layout.settings_toolbar, root, false);

			Toolbar bar = (Toolbar) myLayout.findViewById(R.id.toolbar);

			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

			String version = info.versionName;
			// The title carries the installed package's versionName, read through PackageManager.
			bar.setTitle("Settings - v" + version);

			// Index 0 puts the toolbar before the list inside the same layout.
			root.addView(myLayout, 0);

			bar.setNavigationOnClickListener(new SettingsCloseListener(this));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume starts two background tasks that refresh account and status information;
		// this activity is passed as both constructor arguments.
		RefreshAccountTask accountTask = new RefreshAccountTask(this, this);
		accountTask.execute((Object[]) null);

		RefreshStatusTask statusTask = new RefreshStatusTask(this, this);
		statusTask.execute((Object[]) null);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The tree is cleared and re-inflated on every start, so the listeners and enabled states
		// below are set afresh each time and reflect values changed elsewhere.
		PreferenceScreen screen = this.getPreferenceScreen();

		if(screen != null)
		{
			screen.removeAll();
		}

		this.addPreferencesFromResource(R.xml.preferences);

		final PreferenceScreen root = this.getPreferenceScreen();

		encryptedPasswordPref = this.findPreference("encryptedPassword");
		// Hidden from the user but still held through encryptedPasswordPref.
		root.removePreference(encryptedPasswordPref);

		findPreference("password").setOnPreferenceChangeListener(this);
		findPreference("username").setOnPreferenceChangeListener(this);
		findPreference("dialerpref").setOnPreferenceChangeListener(this);

		Preference blockThem = findPreference("blockedNumbers");
		blockThem.setOnPreferenceClickListener(new BlockedNumbersClickListener(this));

		// lastNumber and androidlicense are removed from the screen so that they are not shown.
		Preference noDisplay = findPreference("lastNumber");
		root.removePreference(noDisplay);

		noDisplay = findPreference("androidlicense");
		root.removePreference(noDisplay);

		Preference externalPref = findPreference("external_sip_username");
		externalPref.setSummary(sharedPrefs.getString("external_sip_username", ""));

		externalPref = findPreference("external_sip_password");
		String externalPassword = sharedPrefs.getString("external_sip_password", "");
		// Masks the password with one asterisk per character: for "abc", a char array of length 3
		// holds '\0' three times, and replace turns it into "***".
		externalPref.setSummary(externalPassword == null ? "" : new String(new char[externalPassword.length()]).replace('\0', '*'));

		externalPref = findPreference("external_sip_domain");
		externalPref.setSummary(sharedPrefs.getString("external_sip_domain", ""));

		PreferenceGroup portgroup = (PreferenceGroup)this.findPreference("port_number");
		Preference portTitle = this.findPreference("port_number_summary");

		// The port group and its summary item are removed only when both are found.
		if(portTitle != null && portgroup != null)
		{
			portgroup.removePreference(portTitle);

			root.removePreference(portgroup);
		}

		Preference regNotification = findPreference("screenalive");
		regNotification.setOnPreferenceChangeListener(this);

		Preference keepTime = this.findPreference(getString(R.string.pref_screen_alive_time));
		// The keep-alive time is editable only while screenalive is on; onPreferenceChange keeps
		// the same link when the switch is toggled.
		keepTime.setEnabled(sharedPrefs.getBoolean("screenalive", false));

		regNotification = findPreference("allow3g");
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference("dialviagv");
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference("overridestun");
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference("regnotify");
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference("micbufferpref");
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference(getString(R.string.pref_speaker_buffer));
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference("musicstream");
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference("missedcallnotify");
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference("missedcallcollapse");
		// The collapse option depends on missed-call notifications, which default to on.
		regNotification.setEnabled(sharedPrefs.getBoolean("missedcallnotify", true));
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference(getString(R.string.pref_keepalive_interval));
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference(getString(R.string.pref_audio_port_count));
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference(getString(R.string.pref_audio_port_start));
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference("partiallock");
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference("highperfwifi");
		regNotification.setOnPreferenceChangeListener(this);

		boolean usingWakelock = sharedPrefs.getBoolean(getString(R.string.pref_use_wakelock), false);
		regNotification = findPreference(getString(R.string.pref_wakelock_type));
		regNotification.setEnabled(usingWakelock);
		regNotification.setOnPreferenceChangeListener(this);

		regNotification = findPreference(getString(R.string.pref_use_wakelock));
		regNotification.setOnPreferenceChangeListener(this);

		// Timed start and autostart exclude each other: with usetime on, autostart is disabled and
		// the start, stop and weekend items are enabled.
		boolean timedStart = sharedPrefs.getBoolean("usetime", false);
		findPreference("autostart").setEnabled(!timedStart);

		regNotification = findPreference("usetime");
		regNotification.setOnPreferenceChangeListener(this);

		Preference regTime = findPreference("starttime");
		regTime.setOnPreferenceChangeListener(this);
		regTime.setEnabled(timedStart);

		regTime = findPreference("stoptime");
		regTime.setOnPreferenceChangeListener(this);
		regTime.setEnabled(timedStart);

		regTime = findPreference("noweekend");
		regTime.setOnPreferenceChangeListener(this);
		regTime.setEnabled(timedStart);

		Preference echocancel = findPreference("echocancel");
		echocancel.setOnPreferenceChangeListener(this);

		Preference echocancel2 = findPreference(getString(R.string.pref_echo_suppress));
		echocancel2.setOnPreferenceChangeListener(this);

		regTime = findPreference("echotail");
		Preference echopost = findPreference("echopost");

		// Echo options form three states. With echocancel on, tail and post are enabled and
		// suppression is disabled. Otherwise, with suppression on, tail is enabled and echocancel
		// is disabled. With both off, both switches are enabled and tail and post are disabled.
		boolean switchOn = sharedPrefs.getBoolean("echocancel", false);
		if(switchOn)
		{
			regTime.setEnabled(true);
			echopost.setEnabled(true);
			echocancel2.setEnabled(false);
		}
		else
		{
			switchOn = sharedPrefs.getBoolean(getString(R.string.pref_echo_suppress), false);
			if(switchOn)
			{
				regTime.setEnabled(true);
				echocancel.setEnabled(false);
			}
			else
			{
				echocancel2.setEnabled(true);
				echocancel.setEnabled(true);
				regTime.setEnabled(false);
				echopost.setEnabled(false);
			}
		}

		regTime = findPreference("gvnumber");
		Preference regTime3 = findPreference("gvpin");

		// Voice number and PIN are editable only while dialviagv is on.
		switchOn = sharedPrefs.getBoolean("dialviagv", false);
		if(switchOn)
		{
			regTime.setEnabled(true);
			regTime3.setEnabled(true);
		}
		else
		{
			regTime.setEnabled(false);
			regTime3.setEnabled(false);
		}

		regTime = findPreference("stunserver");
		regTime.setOnPreferenceChangeListener(this);
		// The custom STUN server is editable only while overridestun is on.
		switchOn = sharedPrefs.getBoolean("overridestun", false);
		if(switchOn)
		{
			regTime.setEnabled(true);
		}
		else
		{
			regTime.setEnabled(false);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String kp = "";
		// shouldReregister stays true only for password (on success), username, overridestun and
		// stunserver; every other branch clears it. Returning result false tells the framework not
		// to save newValue.
		boolean shouldReregister = true;
		boolean result = true;

		if (preference.getKey().equalsIgnoreCase("password"))
		{
			try
			{
				kp = PasswordCipher.encrypt("GrooVeIP", (String)newValue);

				// commit writes synchronously, so the value is stored before the re-registration
				// at the end of this method runs.
				Editor editor = encryptedPasswordPref.getEditor();
				editor.putString("encryptedPassword", kp);
				editor.commit();
				Toast.makeText(this, "Password has been encrypted and saved.", Toast.LENGTH_SHORT).show();

				// only the encrypted copy is stored, the plain value is rejected
				result = false;
			}
			catch (Exception e)
			{
				getString(R.string.log_tag);
				new StringBuilder("Unable to save password - ").append(Log.getStackTraceString(e));

				// On failure no re-registration is attempted.
				shouldReregister = false;
			}
		}
		else if (preference.getKey().equalsIgnoreCase("username"))
		{
			kp = (String) newValue;

			Editor editor = encryptedPasswordPref.getEditor();
			editor.putString("username", kp);
			// A username change also resets androidlicense to "0"; result stays true, so the
			// framework saves the username under its own key as well.
			editor.putString("androidlicense", "0");
			editor.commit();
		}
		else if (preference.getKey().equalsIgnoreCase("dialerpref"))
		{
			// Stored by onRequestPermissionsResult once CALL_PHONE is granted.
			dialerValue = (String) newValue;
			// Request code 2004 is matched in onRequestPermissionsResult; returning false keeps
			// the old choice shown until the grant arrives.
			android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE, android.Manifest.permission.PROCESS_OUTGOING_CALLS}, 2004);

			shouldReregister = false;
			result = false;
		}
		else if(preference.getKey().equalsIgnoreCase("screenalive"))
		{
			boolean booleanVal = (Boolean)newValue;
			Preference kPref = this.findPreference(getString(R.string.pref_screen_alive_time));
			kPref.setEnabled(booleanVal);

			shouldReregister = false;
		}
		else if (preference.getKey().equalsIgnoreCase(getString(R.string.pref_use_wakelock))) {
			boolean booleanVal = (Boolean) newValue;

			Preference kPref = this.findPreference(getString(R.string.pref_wakelock_type));
			kPref.setEnabled(booleanVal);

			// Written at once rather than left to the framework, which saves newValue only after
			// this method returns, so updateLocks reads the new setting.
			Editor editor = encryptedPasswordPref.getEditor();
			editor.putBoolean(getString(R.string.pref_use_wakelock), booleanVal);
			editor.commit();
			configUpdater.updateLocks();

			shouldReregister = false;
		}
		else if (preference.getKey().equalsIgnoreCase(getString(R.string.pref_wakelock_type)))
		{
			kp = (String) newValue;

			Editor editor = encryptedPasswordPref.getEditor();
			editor.putString(getString(R.string.pref_wakelock_type), kp);
			editor.commit();
			configUpdater.updateLocks();

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("usetime"))
		{
			boolean booleanVal = (Boolean)newValue;

			// Switching timed start on disables autostart, enables the schedule items and
			// schedules from the stored times; switching it off calls scheduleAlarms instead.
			findPreference("autostart").setEnabled(!booleanVal);

			Preference timer = findPreference("starttime");
			Preference timer2 = findPreference("stoptime");
			Preference timer3 = findPreference("noweekend");
			timer.setEnabled(booleanVal);
			timer2.setEnabled(booleanVal);
			timer3.setEnabled(booleanVal);

			if(booleanVal)
				PhoneStart.scheduleTimedStart(this, sharedPrefs.getString("starttime", null), sharedPrefs.getString("stoptime", null), Boolean.valueOf(sharedPrefs.getBoolean("noweekend", false)).booleanValue());
			else
				PhoneStart.scheduleAlarms(this);

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("noweekend"))
		{
			// scheduleAlarms runs first, then scheduleTimedStart gets newValue directly, because
			// the stored noweekend value is still the old one during this callback.
			PhoneStart.scheduleAlarms(this);

			boolean booleanVal = (Boolean)newValue;

			PhoneStart.scheduleTimedStart(this, sharedPrefs.getString("starttime", null), sharedPrefs.getString("stoptime", null), booleanVal);

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("starttime"))
		{
			// Same pattern as noweekend: newValue is passed in place of the stored start time,
			// which is not yet saved.
			PhoneStart.scheduleAlarms(this);

			kp = (String) newValue;

			PhoneStart.scheduleTimedStart(this, kp, sharedPrefs.getString("stoptime", null), Boolean.valueOf(sharedPrefs.getBoolean("noweekend", false)).booleanValue());

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("stoptime"))
		{
			// newValue is passed in place of the stored stop time, which still holds the old value
			// here.
			PhoneStart.scheduleAlarms(this);

			kp = (String) newValue;

			PhoneStart.scheduleTimedStart(this, sharedPrefs.getString("starttime", null), kp, Boolean.valueOf(sharedPrefs.getBoolean("noweekend", false)).booleanValue());

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase(getString(R.string.pref_audio_port_count)))
		{
			kp = (String) newValue;
			boolean error = false;
			int portCount = 0;
			try
			{
				portCount = Integer.parseInt(kp);

				// Accepts 2 to 10000 inclusive; a parse failure such as "abc" is handled like an
				// out-of-range number.
				if(portCount < 2 || portCount > 10000)
				{
					error = true;
				}
			}
			catch(Exception e)
			{
				error = true;
			}

			if(error)
			{
				Toast toast = Toast.makeText(this, "Audio port count must be a number between 2 and 10000", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// Rejected input is not saved, and the native port settings are left unchanged.
				result = false;
			}
			else
			{
				// A valid count is applied together with the stored start port, which falls back
				// to 19000 if it is missing or unparsable; for example, count "200" with a stored
				// start of "20000" calls XMPPSetAudioPorts(20000, 200).
				String sPort = sharedPrefs.getString(getString(R.string.pref_audio_port_start), "19000");

				int port = 19000;

				try
				{
					port = Integer.parseInt(sPort);
				}
				catch(Exception e)
				{
					// keep the default start port
				}

				XMPPJNI.XMPPSetAudioPorts(port, portCount);
			}

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase(getString(R.string.pref_audio_port_start)))
		{
			kp = (String) newValue;
			boolean error = false;
			int portStart = 0;

			try
			{
				portStart = Integer.parseInt(kp);

				// Accepts 1024 to 64000 inclusive; anything else, or a non-number, is rejected
				// below.
				if(portStart < 1024 || portStart > 64000)
				{
					error = true;
				}
			}
			catch(Exception e)
			{
				error = true;
			}

			if(error)
			{
				Toast toast = Toast.makeText(this, "Starting audio port must be a number between 1024 and 64000", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				result = false;
			}
			else
			{
				// Paired with the stored port count, which falls back to 100 when missing or
				// unparsable.
				String sCount = sharedPrefs.getString(getString(R.string.pref_audio_port_count), "100");

				int count = 100;

				try
				{
					count = Integer.parseInt(sCount);
				}
				catch(Exception e)
				{
					// keep the default port count
				}

				XMPPJNI.XMPPSetAudioPorts(portStart, count);
			}

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase(getString(R.string.pref_keepalive_interval)))
		{
			kp = (String) newValue;

			long interval = 0;

			try
			{
				// If parsing fails, interval stays 0 and 0 is passed on to the service.
				interval = Long.parseLong(kp);
			}
			catch(Exception e)
			{
				getString(R.string.log_tag);
				new StringBuilder().append(Log.getStackTraceString(e));
			}

			// The entered value is multiplied by 1000, so "30" becomes 30000.
			service.setKeepAliveInterval(interval * 1000);

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("musicstream"))
		{
			boolean booleanVal = (Boolean)newValue;

			// true routes playback to the music stream, false to the voice-call stream.
			XMPPJNI.XMPPSetTrackStreamType((booleanVal)? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("missedcallnotify"))
		{
			boolean booleanVal = (Boolean)newValue;

			Preference noDisplay = this.findPreference("missedcallcollapse");
			// Collapse is enabled only while missed-call notifications are on, matching onStart.
			noDisplay.setEnabled(booleanVal);

			LorsaRixService.resetMissedCount();

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("missedcallcollapse"))
		{
			LorsaRixService.resetMissedCount();

			shouldReregister = false;
		}
		else if(
				preference.getKey().equalsIgnoreCase("partiallock")
						|| preference.getKey().equalsIgnoreCase("highperfwifi"))
		{
			// Committed first, as for the wake lock above, so that updateLocks reads the new value.
			encryptedPasswordPref.getEditor().putBoolean(preference.getKey(), (Boolean) newValue).commit();
			configUpdater.updateLocks();

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("allow3g"))
		{
			boolean allow3g = (Boolean)newValue;

			// Acts only when Wi-Fi is not active: turning mobile data off stops XMPP, and turning
			// it on registers again.
			if(!NetworkKeeper.isWifiActive())
			{
				if(!allow3g)
				{
					XMPPJNI.stopXMPP(0, "No valid network available");
				}
				else
				{
					service.register();
				}
			}

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("dialviagv"))
		{
			boolean enabled = (Boolean)newValue;

			Preference sPref = this.findPreference("gvnumber");
			Preference sPref2 = this.findPreference("gvpin");

			if(!enabled)
			{
				sPref.setEnabled(false);
				sPref2.setEnabled(false);
			}
			else
			{
				sPref.setEnabled(true);
				sPref2.setEnabled(true);
			}

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("overridestun"))
		{
			// This branch leaves shouldReregister true, so the service registers again whether the
			// custom server is switched on or off.
			boolean enabled = (Boolean)newValue;

			Preference sPref = this.findPreference("stunserver");

			if(enabled)
			{
				sPref.setEnabled(true);
			}
			else
			{
				sPref.setEnabled(false);
			}
		}
		else if(preference.getKey().equalsIgnoreCase(getString(R.string.pref_echo_suppress)))
		{
			boolean enabled = (Boolean)newValue;

			Preference sPref = this.findPreference("echocancel");
			Preference sPref2 = this.findPreference("echotail");

			// Suppression and echocancel exclude each other, and echotail follows the suppression
			// switch.
			sPref.setEnabled(!enabled);
			sPref2.setEnabled(enabled);

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("echocancel"))
		{
			Boolean booleanVal = (Boolean)newValue;

			Preference sPref = findPreference("echopost");
			Preference sPref2 = findPreference("echotail");

			Preference rPref = findPreference(getString(R.string.pref_echo_suppress));
			rPref.setEnabled(!booleanVal);

			sPref.setEnabled(booleanVal);
			sPref2.setEnabled(booleanVal);

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("stunserver"))
		{
			// handled by the re-registration below
		}
		else if(preference.getKey().equalsIgnoreCase(getString(R.string.pref_speaker_buffer)))
		{
			int capturesPerSec = 0;
			int playsPerSec = 0;

			try
			{
				// Both buffer values go to XMPPSetBuffers together, the other one read from
				// storage with defaults "4800" for micbufferpref and "4" for the speaker key; a
				// parse error skips the native call, but result stays true, so the value is still
				// saved.
				capturesPerSec = Integer.parseInt(sharedPrefs.getString("micbufferpref", "4800"));
				playsPerSec = Integer.parseInt((String)newValue);

				XMPPJNI.XMPPSetBuffers(capturesPerSec, playsPerSec);
			}
			catch (Throwable e)
			{
				// invalid buffer values are ignored
			}

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("micbufferpref"))
		{
			int capturesPerSec = 0;
			int playsPerSec = 0;

			try
			{
				capturesPerSec = Integer.parseInt((String)newValue);
				playsPerSec = Integer.parseInt(sharedPrefs.getString(getString(R.string.pref_speaker_buffer), "4"));

				XMPPJNI.XMPPSetBuffers(capturesPerSec, playsPerSec);
			}
			catch (Throwable e)
			{
				// invalid buffer values are ignored
			}

			shouldReregister = false;
		}
		else if(preference.getKey().equalsIgnoreCase("regnotify"))
		{
			CallNotificationManager manager = null;

			try
			{
				// getInstance throws IllegalStateException when no manager exists yet; the catch
				// then creates one from the bound service.
				manager = CallNotificationManager.getInstance();
			}
			catch(IllegalStateException e)
			{
				manager = CallNotificationManager.setup(service);
			}

			if((Boolean)newValue)
			{
				// The notification shown matches the current signed-in state from ServiceState.
				if(ServiceState.isActive())
				{
					manager.showSignedInNotification();
				}
				else
				{
					manager.showSignedOutNotification();
				}
			}
			else
			{
				// Turning the option off takes the service out of the foreground and removes its
				// notification.
				service.stopForeground(true);
			}

			shouldReregister = false;
		}
		else
		{
			shouldReregister = false;
		}

		// Re-registration runs only for branches that left shouldReregister true, and only while
		// NetworkKeeper reports a usable network.
		if(
				shouldReregister
						&& NetworkKeeper.isNetworkUsable()
				)
		{
			service.register();
		}

		return result;
	}

	@Override
	protected void onDestroy()
	{
		// Undoes the receiver, ActivityTracker and binding set up in onCreate.
		super.onDestroy();

		unregisterReceiver(actionReceiver);

		ActivityTracker.getInstance().unregister(this);

		if(bound)
		{
			// Releases the binding made in onCreate; bound is cleared so a second call does
			// nothing.
			unbindService(this);
			bound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder)
	{
		// The binder is cast to the app's ServiceBinder, which returns the running service
		// instance used by the change handlers.
		ServiceBinder sBinder = (ServiceBinder)binder;
		service = sBinder.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		service = null;
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the dialer permission request uses code 2004.
		if (requestCode != 2004)
			return;

		// Only the first entry is checked: it must be CALL_PHONE and granted, and the result for
		// PROCESS_OUTGOING_CALLS is not looked at.
		if (
				grantResults.length > 0
						&&	permissions[0].equalsIgnoreCase(android.Manifest.permission.CALL_PHONE)
						&&      grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
		{
			// The choice rejected earlier in onPreferenceChange is now written directly and set on
			// the list preference, so the screen shows the stored value.
			Preference dialerPref = findPreference("dialerpref");

			Editor editor = sharedPrefs.edit();
			editor.putString("dialerpref", dialerValue);
			editor.commit();

			((ListPrefLongSummary)dialerPref).setValue(dialerValue);
		}
	}

}
