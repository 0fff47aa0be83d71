/*
 * Click handler that calls BackupActivity.requestRestore with false; the activity reference is its
 * only state.
 */
package com.lorsarix.ui;

import android.view.View;

final class RestoreSmsListener implements View.OnClickListener {
    final BackupActivity activity;

    RestoreSmsListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Passes false here. RestoreRecentsListener passes true to the same accessor.
        this.activity.requestRestore(false);
    }
}
