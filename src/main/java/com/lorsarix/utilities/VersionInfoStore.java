/*
 * Builds a VersionInfo from the default SharedPreferences, one version_info_ key per field,
 * returning a new object on every call.
 */
package com.lorsarix.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class VersionInfoStore {

	public static VersionInfo loadVersionInfo(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		VersionInfo vi = new VersionInfo();
		// With none of the keys stored the result has versions "1.0", empty texts and legal
		// version 1.
		vi.setCurrentVersion(prefs.getString("version_info_current_version", "1.0"));
		vi.setMinVersion(prefs.getString("version_info_min_version", "1.0"));
		vi.setUpdateText(prefs.getString("version_info_update_text", ""));
		vi.setMandatoryText(prefs.getString("version_info_mandatory_text", ""));
		vi.setLegalText(prefs.getString("version_info_legal_text", ""));
		vi.setLegalVersion(prefs.getInt("version_info_legal_version", 1));
		return vi;
	}
}
