/*
 * Dialog entry that hands its number to CallChooser.launchCall, mirroring the app-call entry,
 * which uses placeCall instead. The dialog and the button index are ignored.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class CallChooserPhoneCallListener implements DialogInterface.OnClickListener {
    final CallChooser chooser;
    final String number;

    CallChooserPhoneCallListener(final CallChooser chooser, final String number) {
        this.chooser = chooser;
        this.number = number;
    }

    @Override
    public final void onClick(DialogInterface d, int p) {
        // Stores the number at creation time, so each dialog entry passes its own number.
        this.chooser.launchCall(this.number);
    }
}
