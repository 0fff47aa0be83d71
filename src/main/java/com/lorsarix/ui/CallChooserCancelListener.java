/*
 * Closes the owning CallChooser when its dialog is cancelled, such as by the back key or a touch
 * outside, by calling its finish method.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * Call Choice Cancelled
 */
final class CallChooserCancelListener implements DialogInterface.OnCancelListener {

    final CallChooser chooser;

    CallChooserCancelListener(CallChooser theChooser) {
        chooser = theChooser;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        chooser.finish();
    }
}
