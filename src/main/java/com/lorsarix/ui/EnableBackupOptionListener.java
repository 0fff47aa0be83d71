package com.lorsarix.ui;

import android.view.View;

final class EnableBackupOptionListener implements View.OnClickListener {
    final BackupActivity activity;

    EnableBackupOptionListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Passes true here. DisableBackupOptionListener passes false to the same accessor.
        this.activity.requestRestore(true);
    }
}
