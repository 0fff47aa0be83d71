package com.lorsarix;

import android.content.DialogInterface;

import com.lorsarix.utilities.ActivityTracker;

/**
 * Dialog button handler that exits the app through ActivityTracker and then finishes main.
 */
final class ExitDialogListener implements android.content.DialogInterface.OnClickListener {
    final Main main;

    ExitDialogListener(Main main1)
    {
        super();
        main = main1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        ActivityTracker.getInstance().exit(main);
        main.finish();
    }
}
