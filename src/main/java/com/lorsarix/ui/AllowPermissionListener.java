/*
 * Any button press passes the stored SwipeTabsActivity to its static requestRecordAudioPermission
 * helper; the button index and the dialog are not used.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * "Allow Permission" on the microphone permission explanation: asks for it again.
 */
final class AllowPermissionListener implements DialogInterface.OnClickListener {
    final SwipeTabsActivity activity;

    AllowPermissionListener(SwipeTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SwipeTabsActivity.requestRecordAudioPermission(activity);
    }
}
