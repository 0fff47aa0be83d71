/*
 * Runs in the background to decide whether an app update is mandatory or a new legal message must
 * be shown, and sends a broadcast for either case. Version data is fetched from the accounts API
 * at most once a day unless the cached copy is incomplete. A fetched response is parsed from JSON
 * into a VersionInfo, and its non-empty fields are written to default shared preferences with the
 * fetch time; otherwise the cached VersionInfo from VersionInfoStore is used. The minimum version
 * is compared part by part with the installed version name, and a mandatory update takes priority
 * over the legal message.
 */
package com.lorsarix.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lorsarix.R;
import com.lorsarix.api.ApiUrls;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to check for version updates and legal message updates asynchronously.
 */
public final class VersionCheckTask extends AsyncTask {

	private Context context = null;

	/**
	 * Initializes this task from the context of the appliation
	 * 
	 * @param context
	 */
	public VersionCheckTask(Context context) {

		this.context = context;

		// The preferences field is declared last, but its null initializer runs before this
		// constructor body, so the value set here is kept.
		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
	}

	/**
	 * Checks if the new version info is higher than the current version info
	 * to see if there is a version update avaialble
	 * 
	 * @param newVersionInfo
	 * @return
	 */
	private boolean isNewerVersion(String newVersionInfo) {
		boolean newerVersion = false;

		try {
			String currentVersion = getAppVersionName(this.context);

			if (currentVersion != null) {
				// Both versions are split on dots and compared part by part as integers, with the
				// shorter one padded by zeros. Example: installed 1.2.9 and new 1.2.10 give 10 >
				// 9, true; 1.2 against 1.2.0 compares equal, false.
				String[] currentParts = currentVersion.split("\\.");
				String[] newParts = newVersionInfo.split("\\.");
				int maxLength = currentParts.length > newParts.length ? currentParts.length
						: newParts.length;

				for (int v = 0; v < maxLength; v++) {
					int currentPart = 0;

					if (currentParts.length > v) {
						// A non-numeric part, an empty installed version or a null new version
						// throws, and the catch yields false.
						currentPart = Integer.parseInt(currentParts[v]);
					}

					int newPart = 0;

					if (newParts.length > v) {
						newPart = Integer.parseInt(newParts[v]);
					}

					if (newPart > currentPart) {
						return true;
					}

					if (newPart < currentPart) {
						return newerVersion;
					}
				}
			}
		} catch (Exception exception) {
		}

		return newerVersion;
	}

	/**
	 * Parses version information from the given string and puts it into a
	 * <code>VersionInfo</code> object
	 * 
	 * @param versionInfo
	 * @return
	 */
	private static VersionInfo parseVersionInfo(String versionInfo) {
		VersionInfo info = new VersionInfo();

		try {
			// getString throws on a missing key, which skips the remaining setters and leaves
			// those fields unset; legalVersion and legalMessage use opt methods, and optInt gives
			// 0 when the key is absent.
			JSONObject vObj = new JSONObject(versionInfo).getJSONObject("obj");

			info.setCurrentVersion(vObj.getString("ver"));
			info.setMinVersion(vObj.getString("minAppVersion"));
			info.setUpdateText(vObj.getString("updateText"));
			info.setMandatoryText(vObj.getString("mandatoryUpdateText"));
			info.setLegalVersion(vObj.optInt("legalVersion"));
			info.setLegalText(vObj.optString("legalMessage"));
		} catch (JSONException exception) {
		}

		// Never null; an unparsable body gives an unfilled object.
		return info;
	}

	private String fetchText(String urlText) {
		String response = null;

		try {
			URL url = new URL(urlText);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Only a read timeout is set; any failure, including an HTTP error status raised by
			// getInputStream, returns null.
			conn.setReadTimeout(30000);

			InputStream input = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;

			while ((len = input.read(buffer)) > 0) {
				baos.write(buffer, 0, len);
			}

			// Bytes are decoded with the platform default charset.
			response = new String(baos.toByteArray());
			baos.flush();
			baos.close();
			input.close();
		} catch (Exception exception) {
			getClass().getName();
			exception.getMessage();
		}

		return response;
	}

	private static String getAppVersionName(Context context) {
		String version = "";

		try {
			// The package name comes from the passed context; a missing package leaves the empty
			// string, which isNewerVersion treats as not newer.
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);

			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return version;
	}

	/**
	 * Check the last time version checks were performed and caches the result
	 * 
	 * @return
	 */
	@Override
	protected final Object doInBackground(Object[] args) {
		Context context = this.context;

		VersionInfo info = null;
		boolean getVersionAndLegalInfo = false;

		/**
		 * Determine how the version information is to be fetched
		 */

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		long lastFetched = preferences.getLong(
				"version_check_time", -1L);

		// A fetch is due when no time was stored or at least 86,400,000 ms, one day, has passed.
		if (lastFetched == -1L

		|| System.currentTimeMillis() - lastFetched >= 1000L * 60L * 60L * 24L)

			getVersionAndLegalInfo = true;

		else {

			// Fetch again when the cached information is incomplete

			VersionInfo cached = VersionInfoStore.loadVersionInfo(context);

			String currentVersion = cached.getCurrentVersion();
			String minVersion = cached.getMinVersion();
			String mandatoryText = cached.getMandatoryText();
			String updateText = cached.getUpdateText();
			int legalVersion = cached.getLegalVersion();

			// Even within the day, a blank cached version, minimum version or text, or a legal
			// version of -1, forces a refetch.
			if (!(currentVersion != null
					&& !currentVersion.trim().equalsIgnoreCase("")
					&& minVersion != null
					&& !minVersion.trim().equalsIgnoreCase("")
					&& mandatoryText != null
					&& !mandatoryText.trim().equalsIgnoreCase("")
					&& updateText != null
					&& !updateText.trim().equalsIgnoreCase("")
					&& legalVersion != -1))

				getVersionAndLegalInfo = true;
		}

		if (getVersionAndLegalInfo) {

			String url = ApiUrls.getAccountsApiBase() + this.context.getResources().getString(
					R.string.versionCheckUrl);

			String responseText = fetchText(url);

			// info stays null when the fetch failed, so nothing is stored and no broadcast is sent
			// on this run.
			if (responseText != null)

				info = parseVersionInfo(responseText);

			context = this.context;

			if (info != null) {

				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(context).edit();

				// Empty or missing fields keep their previously stored values rather than
				// overwriting them.
				if (info.getCurrentVersion() != null
						&& !info.getCurrentVersion().equalsIgnoreCase(""))

					editor.putString(
							"version_info_current_version",
							info.getCurrentVersion());

				if (info.getMinVersion() != null
						&& !info.getMinVersion().equalsIgnoreCase(""))

					editor.putString(
							"version_info_min_version",
							info.getMinVersion());

				if (info.getUpdateText() != null
						&& !info.getUpdateText().equalsIgnoreCase(""))

					editor.putString(
							"version_info_update_text",
							info.getUpdateText());

				if (info.getMandatoryText() != null
						&& !info.getMandatoryText().equalsIgnoreCase(""))

					editor.putString(
							"version_info_mandatory_text",
							info.getMandatoryText());

				if (info.getLegalText() != null
						&& !info.getLegalText().equalsIgnoreCase(""))

					editor.putString(
							"version_info_legal_text",
							info.getLegalText());

				if (info.getLegalVersion() != -1)

					editor.putInt(
							"version_info_legal_version",
							info.getLegalVersion());

				// The check time is written whenever a response arrived, restarting the one-day
				// window even if some fields were empty.
				editor.putLong("version_check_time",
						System.currentTimeMillis());

				editor.commit();
			}
		}

		else

			info = VersionInfoStore.loadVersionInfo(this.context);

		if (info != null) {

			// A minimum version above the installed one means a mandatory update; the legal
			// message is checked only otherwise.
			if (isNewerVersion(info.getMinVersion())) {

				// A mandatory update is required

				SharedPreferences.Editor editor = this.preferences.edit();

				// The text is committed before the broadcast, so it is already in preferences when
				// the intent is handled.
				editor.putString(
						"mandatoryUpdateText",
						info.getMandatoryText());

				editor.commit();

				Intent intent = new Intent(this.context
						.getString(R.string.mandatoryUpdateAction));

				this.context.sendBroadcast(intent);
			}

			else if (info.getLegalVersion() > PreferenceManager
					.getDefaultSharedPreferences(this.context).getInt(
							"saved_legal_version",
							1)) {

				// A newer legal message is available

				SharedPreferences.Editor editor = this.preferences.edit();

				// Reached when the legal version exceeds saved_legal_version, read with a default
				// of 1; e.g. legal version 2 with nothing saved leads here.
				editor.putString(
						"legalUpdateText", info
								.getLegalText());

				editor.commit();

				Intent intent = new Intent(this.context
						.getString(R.string.legalUpdateAction));

				this.context.sendBroadcast(intent);
			}
		}

		// Results reach the rest of the app only through preferences and broadcasts.
		return null;
	}

	private SharedPreferences preferences = null;
}
