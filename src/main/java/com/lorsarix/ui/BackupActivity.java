/*
 * Backs up and restores two local databases through DatabaseBackup: the one named by
 * CallLogDatabase.DB_NAME (Recents) and an SMS database. Both need external storage write
 * permission first. requestBackup and requestRestore map each operation to its own request code:
 * 2008 backs up Recents, 2009 backs up SMS, 2010 restores Recents and 2011 restores SMS. With the
 * permission held the operation runs at once; otherwise a rationale dialog or the system prompt
 * comes first. onRequestPermissionsResult then uses the same code to run the matching operation
 * once the permission is granted.
 */
package com.lorsarix.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.lorsarix.utilities.CallLogDatabase;
import com.lorsarix.utilities.DatabaseBackup;
import com.lorsarix.R;

public class BackupActivity extends LimitRotationBaseActivity {

    protected SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        prefs = PreferenceManager.getDefaultSharedPreferences(this); // Get Shared preferences

        findViewById(R.id.id_btn_backup_sms).setOnClickListener(new BackupSmsListener(this));

        findViewById(R.id.id_btn_backup_database).setOnClickListener(new BackupRecentsListener(this));

        findViewById(R.id.id_btn_restore_sms).setOnClickListener(new RestoreSmsListener(this));

        findViewById(R.id.id_btn_restore_database).setOnClickListener(new RestoreRecentsListener(this));

    }

    /**
     * Shows a short notice, then passes the database name and this context to DatabaseBackup.
     * requestBackup and the 2008 permission result call it.
     */
    final void backupRecents() {
        Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT).show();
        DatabaseBackup.backupDatabase(CallLogDatabase.DB_NAME, this);
    }

    final void backupSms() {
        Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT).show();
        // Uses the same file name as restoreSms, so a restore reads the database a backup wrote.
        DatabaseBackup.backupDatabase("GrooveIP_SMS_Database.db", this);
    }

    /**
     * The two flags build the message: isBackup chooses between "backup" and "restore", and
     * isRecents chooses Recents over SMS. For example, (false, true) gives "...in order to restore
     * your Recents." The requestCode goes unchanged to RequestStoragePermissionListener.
     */
    private void showStoragePermissionDialog(boolean isBackup, boolean isRecents, int requestCode) {
        String action = "backup";
        if (!isBackup)
            action = "restore";
        String msg = "The application needs to be able to write to your external storage in order to " + action + " your SMS.";
        if (isRecents)
            msg = "The application needs to be able to write to your external storage in order to " + action + " your Recents.";
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Permission needed");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("Allow Permission", new RequestStoragePermissionListener(this, requestCode));
        alertDialogBuilder.setNegativeButton("Deny", new DismissDialogListener(this));
        alertDialogBuilder.show();
    }

    final void restoreRecents() {
        Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT).show();
        DatabaseBackup.restoreDatabase(CallLogDatabase.DB_NAME, this);
    }

    final void restoreSms() {
        Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT).show();
        DatabaseBackup.restoreDatabase("GrooveIP_SMS_Database.db", this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2008:
                // Each case needs a non-empty result, a grant, and WRITE_EXTERNAL_STORAGE as the
                // first permission. A denial does nothing, and no dialog follows.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    backupRecents();
                }
                return;
            case 2009:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    backupSms();
                }
                return;
            case 2010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    restoreRecents();
                }
                return;
            case 2011:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    restoreSms();
                }
                return;
            // Any other request code is ignored.
            default:
                return;
        }
    }

    /**
     * recents true selects 2008 and false selects 2009. The code is chosen before the permission
     * check, so both the rationale dialog and the direct request carry it.
     */
    final void requestBackup(boolean recents) {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int requestCode;
        if (!recents) {
            requestCode = 2009;
        } else {
            requestCode = 2008;
        }
        if (permission == PackageManager.PERMISSION_GRANTED) {
            if (recents) {
                backupRecents();
            } else {
                backupSms();
            }
            return;
        }
        // When the system reports a rationale is due, the dialog is shown instead of the prompt,
        // and the operation waits for the user's choice.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showStoragePermissionDialog(true, recents, requestCode);
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Works like requestBackup, with codes 2010 and 2011 and isBackup false for the dialog text.
     */
    final void requestRestore(boolean recents) {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int requestCode;
        if (!recents) {
            requestCode = 2011;
        } else {
            requestCode = 2010;
        }
        if (permission == PackageManager.PERMISSION_GRANTED) {
            if (recents) {
                restoreRecents();
            } else {
                restoreSms();
            }
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showStoragePermissionDialog(false, recents, requestCode);
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

}
