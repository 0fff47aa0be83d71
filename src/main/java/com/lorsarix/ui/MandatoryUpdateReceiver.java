package com.lorsarix.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MandatoryUpdateReceiver
extends BroadcastReceiver {
    final Settings settings;

    MandatoryUpdateReceiver(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String updateText = this.settings.sharedPrefs.getString("mandatoryUpdateText", this.settings.getString(com.c.b.a.j.u));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.settings);
        builder.setTitle("Mandatory Update Required");
        builder.setCancelable(false);
        builder.setMessage(updateText);
        builder.setPositiveButton("Update", new MandatoryUpdateButtonListener(this));
        builder.show();
    }
}
