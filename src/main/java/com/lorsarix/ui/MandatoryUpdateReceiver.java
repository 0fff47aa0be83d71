/*
 * Shows a non-dismissable update dialog whenever its broadcast arrives. The message is the text
 * saved under mandatoryUpdateText in default shared preferences, or a string resource default.
 */
package com.lorsarix.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MandatoryUpdateReceiver
extends BroadcastReceiver {
    final android.app.Activity settings;

    MandatoryUpdateReceiver(android.app.Activity settings) {
        this.settings = settings;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String updateText = android.preference.PreferenceManager.getDefaultSharedPreferences(this.settings).getString("mandatoryUpdateText", this.settings.getString(com.lorsarix.R.string.defaultMandatoryUpdateText));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.settings);
        builder.setTitle("Mandatory Update Required");
        // Back presses and outside taps cannot close it, so the Update button, handled by a
        // MandatoryUpdateButtonListener given this receiver, is its only action.
        builder.setCancelable(false);
        builder.setMessage(updateText);
        builder.setPositiveButton("Update", new MandatoryUpdateButtonListener(this));
        builder.show();
    }
}
