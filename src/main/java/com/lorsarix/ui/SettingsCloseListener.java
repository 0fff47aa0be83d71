/*
 * Closes the Settings activity when the view it is attached to is clicked.
 */
package com.lorsarix.ui;

import android.view.View;

final class SettingsCloseListener
implements View.OnClickListener {
    final Settings settings;

    SettingsCloseListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        this.settings.finish();
    }
}
