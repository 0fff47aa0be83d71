/*
 * Dialog button handler that ignores which button was pressed and moves main on to its next screen
 * through launchNextScreen.
 */
package com.lorsarix;

import android.content.DialogInterface;

final class RetryDialogListener implements android.content.DialogInterface.OnClickListener {
    final Main main;

    RetryDialogListener(Main main1)
    {
        super();
        main = main1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        main.launchNextScreen();
    }
}
