package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Deny" on the microphone permission explanation: only closes the dialog.
 */
final class DenyPermissionListener implements DialogInterface.OnClickListener {
    final SwipeTabsActivity activity;

    DenyPermissionListener(SwipeTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
