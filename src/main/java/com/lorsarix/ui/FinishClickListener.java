/*
 * Dialog button handler that closes the call screen activity, whichever button was pressed.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {

    final CallScreenActivity activity;

    FinishClickListener(CallScreenActivity cs) {
        activity = cs;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
