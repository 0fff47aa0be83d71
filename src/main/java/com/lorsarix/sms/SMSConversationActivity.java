/*
 * Hosts an SMSConversationFragment that gets the launching Intent's extras as arguments, and
 * handles the screen around it: menu, drafts, permissions and cleanup. Leaving through home, the
 * back key or a state save stores the typed text and media path as a draft, or calls
 * deleteConversationMessages when both are empty. On destroy, unsent messages to the selected
 * number are set to sent status 2. Contact menu actions need WRITE_CONTACTS and are replayed once
 * that permission is granted.
 */
package com.lorsarix.sms;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.ui.AccountMenuHandler;
import com.lorsarix.ui.BaseAppCompatActivity;
import com.lorsarix.ui.SwipeTabsActivity;
import com.lorsarix.utilities.ActivityTracker;

public class SMSConversationActivity extends BaseAppCompatActivity {

    private SMSConversationFragment fragment;
    /**
     * Holds the contact menu item while the WRITE_CONTACTS request is pending, so the permission
     * result can replay it; cleared when denied.
     */
    private MenuItem pendingMenuItem;
    private ActivityTracker activityTracker = ActivityTracker.getInstance();
    private AccountMenuHandler contactHelper = AccountMenuHandler.getInstance();

    private Dialog dialog;
    /**
     * Stays null until onCreate, and saveDraft and onDestroy read it.
     */
    private SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_conversation);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        activityTracker.register(this);

        // Create the fragment inside the activity...
        fragment = new SMSConversationFragment();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                fragment.setArguments(extras);
            }
        }

        // commit is asynchronous, so the fragment may not be attached yet when onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.sc_fragment, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sms_conversation, menu);
        return true;
    }

    private void handleContactsMenuItem(MenuItem item) {
        this.pendingMenuItem = item;
        // With the permission, the item goes straight to AccountMenuHandler with the fragment's
        // recipient; otherwise request code 2013 routes the result back here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactHelper.handleContextItem(this, pendingMenuItem, fragment.getRecipient());
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, 2013);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels notification 1001 each time the screen resumes; a failure is only printed.
            nm.cancel(1001);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves a draft without a toast whenever the instance state is saved.
        saveDraft(false);
    }

    private void saveDraft(boolean showNotification) {
        if (fragment != null) {
            String messageText = fragment.getMessageText();
            String subject = fragment.getMediaPath();

            // Whitespace-only text with no media counts as empty: "  " with no path calls
            // deleteConversationMessages, while "hi" stores a draft.
            if (messageText.trim().equalsIgnoreCase("") && (subject == null || subject.equalsIgnoreCase(""))) {
                fragment.deleteConversationMessages();
            } else {
                if (showNotification) {
                    Toast.makeText(SMSConversationActivity.this, "Message saved as draft.", Toast.LENGTH_SHORT).show();
                }
                // Both values default to empty strings; the draft row is written as outgoing with
                // the current time, the server email, the "ringto_number" value and the media path
                // as its subject.
                String serverEmailAddress = prefs.getString("server_email_address", "");
                String recipient = prefs.getString("ringto_number", "");
                SmsDatabase.insertMessage(SMSConversationActivity.this, fragment.getRecipient(), messageText, System.currentTimeMillis(),
                        "MESSAGE_DIRECTION_SEND", true, false, "0", true, serverEmailAddress, recipient, subject);
            }
        }
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {

        // Saves with a toast, cancels the result and finishes, swallowing any failure; the key
        // event still reaches super.onKeyDown afterwards.
        if (iKeyCode == KeyEvent.KEYCODE_BACK) {
            try {
                saveDraft(true);
                setResult(RESULT_CANCELED);
                finish();
            } catch (Throwable ignore) {
            }
        }
        return super.onKeyDown(iKeyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // update all unsent messages so they dont appear to be sending...
        if (fragment != null) {
            String address = fragment.getSelectedNumber();
            String serverEmail = prefs.getString("server_email_address", "");
            // Cleanup runs only when both the selected number and the server email are non-empty;
            // column 0 of the cursor is the message id.
            if (address != null && !address.equalsIgnoreCase("") && !serverEmail.equalsIgnoreCase("")) {
                Cursor cursor = SmsDatabase.getUnsentMessages(SMSConversationActivity.this, address, serverEmail);
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        long messageId = cursor.getLong(0);

                        ContentValues msgVal = new ContentValues();
                        // Every unsent message gets status 2, one update per row.
                        msgVal.put("sms_message_sent_status", 2);
                        SmsDatabase.updateMessage(SMSConversationActivity.this, msgVal, messageId);

                        cursor.moveToNext();
                    }
                }
                // Closes the cursor whether or not it had rows.
                if (cursor != null)
                    cursor.close();
            }
        }

        // Pairs with the register call in onCreate.
        activityTracker.unregister(SMSConversationActivity.this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds a new list dialog on every call, whatever the id, and places it at the top of the
        // window, offset down by the fragment's input baseline.
        dialog = new ListDialogFactory(this).createDialog();
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP;
        wmlp.y = fragment.getInputBaseline();
        return dialog;
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, reopens SwipeTabsActivity with CLEAR_TOP and the extra
        // "SMS_NOTIFICATION" set to "TRUE", then finishes.
        super.onBackPressed();
        Intent myIntent = new Intent(this, SwipeTabsActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("SMS_NOTIFICATION", "TRUE");
        startActivity(myIntent);
        SMSConversationActivity.this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case 2013: {
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Goes back through handleContactsMenuItem, which checks the permission again
                    // before acting.
                    handleContactsMenuItem(pendingMenuItem);
                } else {
                    pendingMenuItem = null;
                }
                return;
            }

            // 2002 (and 2004, the call permission) forwards any result to the fragment, while 2003 forwards only a grant.
            case 2002:
            case 2004: {
                // Skipped when there is no fragment or no result.
                if (grantResults.length > 0 && fragment != null) {
                    fragment.onPermissionResult(requestCode, grantResults[0]);
                }
                break;
            }
            case 2003: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && fragment != null) {
                    fragment.onPermissionResult(requestCode, grantResults[0]);
                }
                break;
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the back key: save with a toast, cancel the result, finish. The default
        // send item sends; every other item is treated as a contact action.
        if (item.getItemId() == android.R.id.home) {
            saveDraft(true);
            setResult(RESULT_CANCELED);
            finish();
        } else if (item.getItemId() == R.id.mi_send_default) {
            fragment.sendMessage();
        } else {
            handleContactsMenuItem(item);
        }
        // Returning true consumes every selection, including ones handled above.
        return true;
    }
}
