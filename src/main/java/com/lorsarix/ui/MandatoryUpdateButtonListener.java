/*
 * Dialog click handler that sends the user to the app's store listing and then finishes the
 * Settings screen held by the receiver.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorsarix.utilities.DefaultValues;

/**
 * "Update" on the settings screen's mandatory update dialog: opens this app's store page, as
 * BaseAppCompatActivity.openStorePage does, and closes the settings.
 */
final class MandatoryUpdateButtonListener implements DialogInterface.OnClickListener {
    final MandatoryUpdateReceiver receiver;

    MandatoryUpdateButtonListener(MandatoryUpdateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String packageName = receiver.settings.getPackageName();
        receiver.settings.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DefaultValues.amazonBuild.booleanValue()
                ? "amzn://apps/android?p=" + packageName : "market://details?id=" + packageName)));
        // Finishing after startActivity lets the store open first and leaves no settings screen to
        // return to.
        receiver.settings.finish();
    }
}
