/*
 * Click handler on a BackupActivity button: whatever view is clicked, it asks the activity for a
 * backup with the flag set to false.
 */
package com.lorsarix.ui;

import android.view.View;

final class BackupSmsListener implements View.OnClickListener {
    final BackupActivity activity;

    BackupSmsListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Passes false here. BackupRecentsListener passes true to the same accessor.
        this.activity.requestBackup(false);
    }
}
