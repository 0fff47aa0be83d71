package com.lorsarix.ui;

import android.view.View;

final class DisableBackupOptionListener implements View.OnClickListener {
    final BackupActivity activity;

    DisableBackupOptionListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Passes false here. EnableBackupOptionListener passes true to the same accessor.
        this.activity.requestRestore(false);
    }
}
