/*
 * Holds static network and power state for a LorsaRixService and decides whether the current
 * connection may be used. attach stores the service, system managers, preferences and
 * non-reference-counted locks; most checks return false or exit early while no service is
 * attached, and releaseAll drops the held locks and the service. refreshNetworkState either
 * registers the service or stops XMPP and starts a periodic NetworkCheckTask that retries
 * registration, then updateLocks matches the wake lock and WiFi locks to WiFi state and
 * preferences. Methods that change locks or service synchronize on one shared monitor, which is
 * reentrant, so refreshNetworkState can call startTimer and updateLocks while holding it.
 */
package com.lorsarix.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorsarix.R;
import com.lorsarix.ServiceState;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.ui.utilities.ListPreferenceMultiSelect;
import com.lorsarix.xmpp.XMPPJNI;

import java.util.List;
import java.util.Timer;

/**
 * Used to keep the APP connected while its active and stops itself when inactive
 */
public class NetworkKeeper {

	/**
	 * Shared service state
	 */
	static ServiceState appState = ServiceState.getInstance();

	private static ConnectivityManager connectivityManager;
	private static WifiManager wifiManager;
	private static WifiManager.WifiLock wifiLock;
	private static WifiManager.WifiLock highPerfWifiLock;
	private static PowerManager.WakeLock wakeLock;
	private static PowerManager powerManager;
	/**
	 * Prevents a second timer from being scheduled; cancelTimer resets it so a later refresh can
	 * start a new one.
	 */
	private static boolean timerStarted = false;
	private static Timer timer;

	private static SharedPreferences preferences;

	/**
	 * NetworkCheckTask calls this once the app state is active; cancel and purge stop future runs,
	 * and nulling the field lets startTimer create a fresh Timer.
	 */
	public static void cancelTimer() {

		synchronized (lock) {

			try {

				if (timer != null) {

					timer.cancel();
					timer.purge();
					timer = null;
				}

			} catch (Throwable t) {
			}

			timerStarted = false;
		}
	}

	/**
	 * Has no attach check, so wifiManager must already be set.
	 */
	public static List<WifiConfiguration> getConfiguredNetworks() {

		return wifiManager.getConfiguredNetworks();
	}

	/**
	 * Decides in order: an available network is required; on WiFi the SSID restriction decides;
	 * otherwise mobile data counts only when allow3g is true, which defaults to false. Example:
	 * mobile data connected with allow3g unset gives false.
	 */
	public static boolean isNetworkUsable() {

		if (service == null)

			return false;

		boolean usable = true;

		if (isNetworkAvailable()) {

			// Network is available

			if (NetworkKeeper.isWifiActive()) {

				// On WiFi

				usable = NetworkKeeper.isOnAllowedWifi();
			}

			else {

				// Not on WiFi - check only for 3G setting

				if (!preferences.getBoolean("allow3g", false))

					usable = false;
			}
		}

		else

			// No network available

			usable = false;

		return usable;
	}

	static LorsaRixService service;

	private static final Object lock = new Object();

	/**
	 * The first call schedules NetworkCheckTask after 10 seconds and then every 60 seconds at a
	 * fixed rate; later calls return at once until cancelTimer clears timerStarted.
	 */
	public final void startTimer() {

		synchronized (lock) {

			if (timerStarted)

				return;

			timerStarted = true;
		}

		timer = new Timer();

		timer.scheduleAtFixedRate(new NetworkCheckTask(this), 10 * 1000,
				60 * 1000);
	}

	/**
	 * Checks if an active network is available
	 * 
	 * @return
	 */
	public static boolean isNetworkAvailable() {

		if (service == null)

			return false;

		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		if (activeNetworkInfo != null) {

			try {

				String type = String.valueOf(activeNetworkInfo.getType());

				String subType = activeNetworkInfo.getSubtypeName();

				StringBuilder builder = new StringBuilder();

				builder.append("Network type = ");

				builder.append(type);

				builder.append(" ");

				builder.append("Network subtype = ");

				builder.append(subType);

			} catch (Throwable t) {
			}
		}

		// A connecting network also counts, so one still being set up passes this check.
		return activeNetworkInfo != null
				&& activeNetworkInfo.isAvailable()
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	public final void refreshNetworkState() {

		synchronized (lock) {

			if (service == null)

				return;

			// A usable network registers the service; otherwise XMPP is stopped and the periodic
			// check is armed. updateLocks runs in both cases.
			if (isNetworkUsable()) {

				service.register();
			}

			else {

				XMPPJNI.stopXMPP(0, "No valid network available");

				/**
				 * Start a timer to check for network availability every minute
				 * and take action when it becomes available
				 */

				startTimer();
			}

			updateLocks();
		}
	}

	/**
	 * Holds or releases the locks to match the WiFi state and preferences.
	 */
	public final void updateLocks() {

		synchronized (lock) {

			if (service == null)

				return;

			if (isWifiActive()) {

				// The high performance lock follows the highperfwifi preference on every call, so
				// turning the preference off releases it here.
				if (preferences.getBoolean("highperfwifi", false))

					acquireHighPerfWifiLock();

				else

					releaseHighPerfWifiLock();

				// Either preference keeps the partial wake lock; it is not reference counted, so
				// acquiring it again while held needs no extra release.
				if (preferences.getBoolean("partiallock", false) || preferences.getBoolean(service.getString(R.string.pref_use_wakelock), false)) {

					wakeLock.acquire();
				}

				else {

					if (wakeLock.isHeld())

						wakeLock.release();
				}

				if (!wifiLock.isHeld())

					wifiLock.acquire();
			}

			else {

				// Off WiFi every lock is let go regardless of preferences.
				releaseHighPerfWifiLock();

				if (wakeLock.isHeld())

					wakeLock.release();

				if (wifiLock.isHeld())

					wifiLock.release();
			}
		}
	}

	/**
	 * Checks if the current WiFi network is allowed by the SSID restriction
	 * setting
	 * 
	 * @return
	 */

	public static boolean isOnAllowedWifi() {

		if (service == null)

			return false;

		WifiInfo connectionInfo = wifiManager.getConnectionInfo();

		boolean acquireWifiLock = true;

		// With the restriction preference off, any WiFi network is allowed.
		if (preferences.getBoolean(service.getString(R.string.wifiRestrictionKey), false)) {

			try {

				String ssidsString = preferences.getString(
						service.getString(R.string.allowedSsidsKey), "");

				acquireWifiLock = false;

				StringBuilder builder = new StringBuilder();

				builder.append("Current SSID is - ");

				builder.append(connectionInfo.getSSID());

				String currentSSID = connectionInfo.getSSID();

				// Stored SSIDs are compared in their quoted form
				StringBuilder quotedBuilder = new StringBuilder();

				// The current SSID is wrapped in double quotes unless already quoted, e.g. MyNet
				// becomes "MyNet" while "MyNet" stays as is, and that form is looked up in the
				// stored list string.
				if (!currentSSID.startsWith("\""))

					quotedBuilder.append("\"");

				quotedBuilder.append(currentSSID);

				if (!currentSSID.endsWith("\""))

					quotedBuilder.append("\"");

				builder = new StringBuilder();

				builder.append("Quote SSID is - ");

				builder.append(quotedBuilder);

				if (ListPreferenceMultiSelect.containsValue(
						quotedBuilder.toString(), ssidsString)) {

					acquireWifiLock = true;
				}

			}

			catch (Throwable t) {

				// Any failure, such as a null connection info or SSID, treats the network as not
				// allowed.
				acquireWifiLock = false;

				service.getString(R.string.appTag);

				new StringBuilder("Unknown error - ").append(Log
						.getStackTraceString(t));
			}
		}

		return acquireWifiLock;
	}

	/**
	 * Checks if WiFi is enabled and is actively transmitting and receiving data
	 * 
	 * @return
	 */
	public static boolean isWifiActive() {

		if (service == null)

			return false;

		WifiInfo connectionInfo = wifiManager.getConnectionInfo();

		boolean result = false;

		// On Ice Cream Sandwich and later, a disabled WiFi radio returns false before the
		// supplicant state is read.
		if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !wifiManager.isWifiEnabled())

			return false;

		if (connectionInfo != null) {

			NetworkInfo.DetailedState state = WifiInfo
					.getDetailedStateOf(connectionInfo.getSupplicantState());

			if (state != null) {

				StringBuilder builder = new StringBuilder();

				builder.append("WiFi state = ");

				builder.append(state.toString());

				builder.append(" val = ");

				builder.append(state.ordinal());
			}

			// Only OBTAINING_IPADDR and CONNECTED count as active, so earlier states such as
			// authenticating return false.
			result = state == NetworkInfo.DetailedState.OBTAINING_IPADDR
					|| state == NetworkInfo.DetailedState.CONNECTED;
		}

		return result;
	}

	/**
	 * Acquires high performance wifi locks
	 * 
	 * @return
	 */

	public static boolean acquireHighPerfWifiLock() {

		synchronized (lock) {

			boolean acquired = false;

			// Null below Gingerbread or when creation failed in attach, and then false is
			// returned.
			if (highPerfWifiLock != null) {

				try {

					if (!highPerfWifiLock.isHeld())

						highPerfWifiLock.acquire();

					acquired = true;

				} catch (Throwable t) {
				}
			}

			return acquired;
		}
	}

	/**
	 * Releases the high performance wifi lock when the setting is turned off
	 * 
	 * @return
	 */

	public static boolean releaseHighPerfWifiLockIfDisabled() {

		boolean released = false;

		// Reads preferences without the shared lock; the release call takes it.
		if (!preferences.getBoolean("highperfwifi", false)) {

			released = releaseHighPerfWifiLock();
		}

		return released;
	}

	/**
	 * Releases high performance wifi locks
	 * 
	 * @return
	 */

	public static boolean releaseHighPerfWifiLock() {

		synchronized (lock) {

			boolean released = false;

			if (highPerfWifiLock != null) {

				try {

					if (highPerfWifiLock.isHeld())

						highPerfWifiLock.release();

					released = true;

				} catch (Throwable t) {
				}
			}

			return released;
		}
	}

	/**
	 * Releases all locks
	 */

	public static void releaseAll() {

		// Clearing service makes the guarded checks return early and lets the next attach store a
		// service again; managers, preferences and lock objects are kept for reuse.
		synchronized (lock) {

			releaseHighPerfWifiLock();

			if (wakeLock.isHeld()) {

				wakeLock.release();
			}

			if (wifiLock.isHeld()) {

				wifiLock.release();
			}

			service = null;
		}
	}

	/**
	 * Gets WifiManager to access wifi related services
	 * 
	 * @param context
	 */

	public static void attach(LorsaRixService context) {

		synchronized (lock) {

			// Only the first attach after startup or after releaseAll sets the service; another
			// service passed later is ignored until releaseAll.
			if (service == null) {

				service = context;
			}

			powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);

			if (wifiManager == null) {

				wifiManager = (WifiManager) context.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
			}

			if (connectivityManager == null) {

				connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
			}

			if (preferences == null) {

				preferences = PreferenceManager
						.getDefaultSharedPreferences(context);
			}

			if (wakeLock == null) {

				wakeLock = powerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK,
						context.getString(R.string.appTag));

				// Without reference counting one release undoes any number of acquires, which lets
				// updateLocks acquire repeatedly.
				wakeLock.setReferenceCounted(false);
			}

			if (wifiLock == null) {

				wifiLock = wifiManager
						.createWifiLock(NetworkKeeper.class.getName());

				wifiLock.setReferenceCounted(false);
			}

			// The high performance mode needs Gingerbread or later; a creation error is swallowed
			// and leaves the field null.
			if (highPerfWifiLock == null && DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD)) {

				try {

					highPerfWifiLock = wifiManager.createWifiLock(
							WifiManager.WIFI_MODE_FULL_HIGH_PERF,
							NetworkKeeper.class.getName());

					highPerfWifiLock.setReferenceCounted(false);

				} catch (Throwable t) {

				}
			}
		}
	}
}
