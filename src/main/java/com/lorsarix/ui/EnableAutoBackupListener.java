package com.lorsarix.ui;

import android.view.View;

final class EnableAutoBackupListener implements View.OnClickListener {
    final BackupActivity activity;

    EnableAutoBackupListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Passes true here. DisableAutoBackupListener passes false to the same accessor.
        this.activity.requestBackup(true);
    }
}
