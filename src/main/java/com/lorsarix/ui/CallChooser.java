/*
 * Handles outgoing call intents and decides whether a number is dialled through LorsaRixService or
 * the regular phone. It binds to the service in onCreate. The number comes from the intent,
 * falling back to the data URI's scheme-specific part for CALL and CALL_PRIVILEGED. If the service
 * is active and either the Prefix extra is set or dialerpref is not 2, the number is kept as
 * pendingNumber and dialled in onServiceConnected; otherwise a dialog asks the user. onPause
 * clears the pending number and finishes the activity.
 */
package com.lorsarix.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import com.lorsarix.ServiceState;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.PermissionResultListener;
import com.lorsarix.R;

public class CallChooser extends BaseAppCompatActivity implements ServiceConnection, PermissionResultListener {

    /**
     * Set in onServiceConnected and cleared on disconnect. placeCall uses it without a check, so
     * it depends on the connection having arrived.
     */
    private LorsaRixService service = null; // our main service object
    boolean serviceBound = false;
    /**
     * The number waiting for the service connection; null means nothing is queued. onPause sets it
     * to empty text.
     */
    private String pendingNumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bind to the service so calls can be placed through it
        serviceBound = bindService(new Intent(this, LorsaRixService.class), this, Context.BIND_AUTO_CREATE);

        String number = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
        if (number == null && (getIntent().getAction().equalsIgnoreCase(Intent.ACTION_CALL) || getIntent().getAction().equalsIgnoreCase("android.intent.action.CALL_PRIVILEGED"))) {
            number = getIntent().getData().getSchemeSpecificPart();
        }

        boolean prefixCall = false;

        // Caller may request that this call always goes through the service
        if (getIntent().hasExtra("Prefix")) {
            prefixCall = getIntent().getExtras().getBoolean("Prefix", false);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // dialerpref is stored as a string, defaults to "1" and is parsed here. An active service
        // shows the dialog only for value 2 without Prefix. For example: active, Prefix false,
        // pref 2 gives the Yes/No dialog.
        int callSelectionPreference = Integer.parseInt(prefs.getString("dialerpref", "1"));

        ServiceState.getInstance();
        boolean active = ServiceState.isActive();

        if (active && (prefixCall || callSelectionPreference != 2)) {
            // already active, so may as well simply hijack the number for LorsaRix use..
            pendingNumber = number;
        } else {
            // Not active, need to present options to the user..
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(number);
            String cancelText;
            // With the service active the dialog offers Yes through CallChooserAppCallListener.
            // When it is inactive the dialog only says the app is not signed in. In both cases the
            // negative button, labelled No or Ok, uses CallChooserPhoneCallListener.
            if (active) {
                cancelText = "No";
                builder.setMessage("Use " + getString(R.string.id_appname) + " to make this call?");
                builder.setPositiveButton("Yes", new CallChooserAppCallListener(this, number));
            } else {
                cancelText = "Ok";
                builder.setMessage(getString(R.string.id_appname) + " is not signed in");
            }

            builder.setNegativeButton(cancelText, new CallChooserPhoneCallListener(this, number));
            builder.setOnCancelListener(new CallChooserCancelListener(this));
            builder.show();
        }
    }

    /**
     * Hands the number to the service and closes; onServiceConnected calls it once a pending
     * number exists.
     */
    void placeCall(String number) {
        service.dial(number);
        finish();
    }

    /**
     * Stores the number, then dials it directly through PhoneCaller. A null number only finishes
     * the activity.
     */
    void launchCall(String number) {
        if (number != null) {
            pendingNumber = number;
            // Call! Simple as that.
            PhoneCaller.placeCallDirect(this, number);
        }
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen clears the queued number and finishes the activity rather than
        // leaving it in the back stack.
        pendingNumber = "";
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only if bindService reported success, so a failed bind is never unbound.
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // We've bound to the service, cast the IBinder and get the service instance
        ServiceBinder binder = (ServiceBinder) service;
        this.service = binder.getService();

        if (pendingNumber != null) {
            this.placeCall(pendingNumber);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.service = null;
    }

    @Override
    public final void onPermissionResult(int requestCode, int grantResult) {
        // Acts only on request code 2004 with a grant, redialling the pending number through
        // launchCall.
        if (requestCode == 2004 && grantResult == PackageManager.PERMISSION_GRANTED) {
            // Ready!
            launchCall(pendingNumber);
        }
    }
}
