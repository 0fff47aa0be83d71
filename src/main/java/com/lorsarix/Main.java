/*
 * The launcher activity. It starts the service on a ServiceStartThread, then runs a licence check
 * with a fresh random nonce and a LicenseCheckCallback. launchNextScreen opens the tab screen when
 * the service is already active and the splash screen otherwise, then finishes. Dialog id 0 is the
 * retry-or-exit prompt for a failed check.
 */
package com.lorsarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lorsarix.service.LorsaRixService;
import com.lorsarix.ui.SplashActivity;
import com.lorsarix.ui.SwipeTabsActivity;
import com.lorsarix.utilities.licensing.LicenseChecker;

import java.util.Random;

/**
 * Launcher: starts the service, runs the licence check and then opens the next screen.
 */
public class Main extends Activity {
    /**
     * Static, so the value outlives this activity instance; each onCreate replaces it.
     */
    static int nonce;
    SharedPreferences prefs;
    Intent serviceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        serviceIntent = new Intent(this, LorsaRixService.class);
        new ServiceStartThread(this).start();
        nonce = new Random().nextInt();
        new LicenseChecker(this).checkAccess(nonce, new LicenseCheckCallback(this, (byte) 0));
    }

    void launchNextScreen() {
        Class<?> next = ServiceState.isActive() ? SwipeTabsActivity.class : SplashActivity.class;
        startActivity(new Intent(this, next));
        // Finishing removes the launcher from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id != 0) {
            return super.onCreateDialog(id);
        }
        // Because the dialog cannot be cancelled, the user must pick retry or exit.
        return new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(R.string.license_failed_message).setCancelable(false)
                .setPositiveButton(R.string.license_retry, new RetryDialogListener(this))
                .setNegativeButton(R.string.license_exit, new ExitDialogListener(this)).create();
    }
}
