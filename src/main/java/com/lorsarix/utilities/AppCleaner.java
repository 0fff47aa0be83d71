/*
 * Wipes the stored account data in the default SharedPreferences by overwriting each key with an
 * empty string, Id with 0 and the togglePref flag with false, committed in one synchronous write.
 */
package com.lorsarix.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorsarix.R;

public final class AppCleaner {
	public static void clean(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Keys are overwritten rather than removed, so a later getString with a non-empty default
		// still returns the empty string.
		editor.putString("encryptedPassword", "");
		editor.putString("username", "");
		editor.putString("ringto_host", "");
		editor.putString("sip_uri", "");
		editor.putString("ringto_number", "");
		editor.putString("server_password", "");
		editor.putString("Token", "");
		editor.putInt("Id", 0);
		editor.putString("server_email_address", "");
		editor.putString("ringto_uuid", "");
		editor.putString("ringto_token", "");
		editor.putString("external_sip_password", "");
		editor.putString("external_sip_username", "");
		editor.putString("external_sip_domain", "");
		editor.putBoolean(context.getString(R.string.togglePref), false);
		editor.commit();
	}
}
