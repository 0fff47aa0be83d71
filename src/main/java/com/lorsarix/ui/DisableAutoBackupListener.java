package com.lorsarix.ui;

import android.view.View;

final class DisableAutoBackupListener implements View.OnClickListener {
    final BackupActivity activity;

    DisableAutoBackupListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Passes false here. EnableAutoBackupListener passes true to the same accessor.
        this.activity.requestBackup(false);
    }
}
