package com.lorsarix;

import android.content.DialogInterface;

import com.lorsarix.utilities.ActivityTracker;

/**
 * Dialog button handler with the same effect: exits the app through ActivityTracker, then finishes
 * main.
 */
final class ConfirmExitListener implements android.content.DialogInterface.OnClickListener {
	final Main main;

    ConfirmExitListener(Main main1)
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
