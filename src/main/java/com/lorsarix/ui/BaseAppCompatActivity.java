/*
 * Common parent for the app's screens. It registers each instance with ActivityTracker from
 * onCreate to onDestroy. While the screen is resumed it listens for the two update broadcasts, and
 * it starts a VersionCheckTask on every resume. The receiver is registered in onResume and
 * unregistered in onPause, so the two calls must stay paired. Two helpers open the app's store
 * page and record the accepted legal version in preferences.
 */
package com.lorsarix.ui;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.DefaultValues;
import com.lorsarix.utilities.VersionInfoStore;
import com.lorsarix.utilities.VersionCheckTask;
import com.lorsarix.R;

public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause; onDestroy also clears it.
     */
    private boolean resumed = false;
    private BroadcastReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attach activity on create
        ActivityTracker.getInstance().trackActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // Check for updates
        updateReceiver = new PolicyUpdateReceiver(this);
        IntentFilter versionFilter = new IntentFilter();
        versionFilter.addAction(getString(R.string.id_update_restart_error));
        versionFilter.addAction(getString(R.string.id_update_available));
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these broadcasts to the receiver.
        registerReceiver(updateReceiver, versionFilter, RECEIVER_NOT_EXPORTED);
        new VersionCheckTask(this).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (updateReceiver != null) unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resumed = false;

        // Detach activity on destroy
        ActivityTracker.getInstance().untrackActivity(this);
    }

    final void openStorePage() {
        // Open this app's page in the store it was installed from
        String packageName = getApplicationContext().getPackageName();
        String storeUri;
        if (packageName != null && !packageName.trim().equalsIgnoreCase("")) {
            storeUri = DefaultValues.amazonBuild.booleanValue()
                    ? "amzn://apps/android?p=" + packageName
                    : "market://details?id=" + packageName;
        } else {
            storeUri = "";
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        // The current screen closes once the store intent has been started.
        finish();
    }

    final void acceptLegalVersion(DialogInterface dialog) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Saves the legal version from the loaded VersionInfoStore data as saved_legal_version,
        // commits it synchronously, then dismisses the dialog that called it.
        editor.putInt("saved_legal_version", VersionInfoStore.loadVersionInfo(this).getLegalVersion());
        editor.commit();
        dialog.dismiss();
    }
}
