/*
 * Opens the blocked-numbers screen when the attached settings preference is tapped, starting it
 * from the Settings activity passed in.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.preference.Preference;

final class BlockedNumbersClickListener
implements Preference.OnPreferenceClickListener {
    final Settings settings;

    BlockedNumbersClickListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(this.settings, BlockedNumbersActivity.class);
        this.settings.startActivity(intent);
        // Returning false reports the click as not consumed, so default preference handling still
        // runs.
        return false;
    }
}
