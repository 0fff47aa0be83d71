/*
 * Click handler that calls BackupActivity.requestRestore with true; the activity reference is its
 * only state.
 */
package com.lorsarix.ui;

import android.view.View;

final class RestoreRecentsListener implements View.OnClickListener {
    final BackupActivity activity;

    RestoreRecentsListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Passes true here. RestoreSmsListener passes false to the same accessor.
        this.activity.requestRestore(true);
    }
}
