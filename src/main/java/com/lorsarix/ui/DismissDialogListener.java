/*
 * Dialog button listener that closes the dialog whose button was clicked and does nothing else.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final BackupActivity activity;

    DismissDialogListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dlg, int w) {
        dlg.dismiss();
    }
}
