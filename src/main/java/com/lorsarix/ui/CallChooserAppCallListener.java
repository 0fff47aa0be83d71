/*
 * Dialog entry that hands its number to CallChooser.placeCall. The phone-call entry is the same
 * except that it calls launchCall. The dialog and the button index are ignored.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class CallChooserAppCallListener implements DialogInterface.OnClickListener {
    final CallChooser chooser;
    final String number;

    CallChooserAppCallListener(final CallChooser chooser, final String number) {
        this.chooser = chooser;
        this.number = number;
    }

    @Override
    public final void onClick(DialogInterface d, int p) {
        // Stores the number at creation time, so each dialog entry passes its own number.
        this.chooser.placeCall(this.number);
    }
}
