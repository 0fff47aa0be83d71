/*
 * Dialog button listener on the backup screen that asks the system for permission to write
 * external storage; the answer reaches the activity's permission result callback with the stored
 * request code.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class RequestStoragePermissionListener implements DialogInterface.OnClickListener {
    final BackupActivity activity;
    final int requestCode;

    RequestStoragePermissionListener(final BackupActivity activity, final int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dlg, int w) {
        ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.requestCode);
    }
}
