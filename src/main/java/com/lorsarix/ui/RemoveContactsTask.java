/*
 * Clears the host fragment's call log off the UI thread while a progress dialog is shown.
 * onPreExecute shows the dialog, and doInBackground calls callLogStore.clearCallLog. onPostExecute
 * then dismisses the dialog and posts the host's refreshTask to its handler so the list reloads.
 */
package com.lorsarix.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorsarix.R;

public final class RemoveContactsTask
extends AsyncTask {
    private ProgressDialog progressDialog = null;
    private Context context = null;
    final CallLogFragment host;

    /**
     * Runs on a worker thread; its result is always null.
     */
    protected final Object doInBackground(Object[] params) {
        return this.removeContacts();
    }

    public RemoveContactsTask(CallLogFragment callLogFragment, Context context) {
        this.host = callLogFragment;
        this.context = context;
    }

    protected final void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage("Removing, please wait...");
        this.progressDialog.show();
    }

    private String removeContacts() {
        try {
            this.host.callLogStore.clearCallLog();
            return null;
        }
        catch (Throwable throwable) {
            this.host.getString(R.string.error_message);
            new StringBuilder("Unknown error - ").append(Log.getStackTraceString(throwable));
            return null;
        }
    }

    protected final void onPostExecute(Object result) {
        if (this.progressDialog != null) {
            try {
                // Dismissing can throw if the dialog's window is already gone; the error is
                // swallowed so the refresh below still runs.
                this.progressDialog.dismiss();
            }
            catch (Exception exception) {
                this.host.getString(R.string.error_message);
            }
        }
        // Without a handler the refresh is skipped.
        if (this.host.handler != null) {
            this.host.handler.post(this.host.refreshTask);
        }
    }
}
