/*
 * Positive-button handler for the dialog built by PolicyUpdateReceiver; a flag fixed at
 * construction decides what a click does.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class PolicyDialogClickListener implements DialogInterface.OnClickListener {
    final PolicyUpdateReceiver receiver;
    final boolean mandatory;

    PolicyDialogClickListener(final PolicyUpdateReceiver receiver, final boolean mandatory) {
        this.receiver = receiver;
        this.mandatory = mandatory;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button) {
        // A mandatory update opens the store page; otherwise the dialog itself is passed to the
        // activity's acceptLegalVersion.
        if (this.mandatory) {
            this.receiver.activity.openStorePage();
        } else {
            this.receiver.activity.acceptLegalVersion(dialog);
        }
    }
}
