/*
 * Dialog button handler that stores true for the never-show-again preference and then closes the
 * call screen.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.lorsarix.R;

final class PrefSaveClickListener implements DialogInterface.OnClickListener {

    final CallScreenActivity activity;

    PrefSaveClickListener(CallScreenActivity cs) {
        activity = cs;
    }

    @Override
    public final void onClick(DialogInterface dialog, int uxIndex) {
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putBoolean(activity.getString(R.string.pref_never_show_again), true);
        // commit writes synchronously, so the preference is saved before the activity finishes.
        editor.commit();
        activity.finish();
    }
}
