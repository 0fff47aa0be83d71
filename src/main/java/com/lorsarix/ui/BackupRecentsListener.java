/*
 * Click handler on a BackupActivity button: whatever view is clicked, it asks the activity for a
 * backup with the flag set to true.
 */
package com.lorsarix.ui;

import android.view.View;

final class BackupRecentsListener implements View.OnClickListener {
    final BackupActivity activity;

    BackupRecentsListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Passes true here. BackupSmsListener passes false to the same accessor.
        this.activity.requestBackup(true);
    }
}
