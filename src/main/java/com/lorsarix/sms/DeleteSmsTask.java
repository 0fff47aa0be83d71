/*
 * Deletes one contact's conversation on a worker thread while a progress dialog is shown.
 * onPreExecute shows the dialog, doInBackground takes the address and a finish flag from its
 * string parameters and calls deleteSms, and onPostExecute dismisses the dialog and acts on
 * deleteSucceeded. On success it may finish the activity and then asks the Refreshable to refresh;
 * on failure it shows an alert that cannot be cancelled.
 */
package com.lorsarix.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lorsarix.Application;

/**
 * AsyncTask that deletes the SMS messages of a contact.
 */
public final class DeleteSmsTask extends AsyncTask<String, Void, Void> {
	private Activity activity;
	private Refreshable callback;
	private boolean finishActivity = false;
	private String address;
	private ProgressDialog progressDialog = null;
	/**
	 * Starts false and is changed only in deleteSms, so a run that never reaches deleteSms ends in
	 * the failure alert.
	 */
	private boolean deleteSucceeded = false;
	private SharedPreferences preferences = null;

	public DeleteSmsTask(Activity activityParam, Refreshable refreshParam) {
		this.activity = activityParam;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
		progressDialog = new ProgressDialog(activityParam);
		this.callback = refreshParam;
	}

	@Override
	protected final Void doInBackground(String... params) {
		// Needs the address first and then "true" or "false" for finishing the activity; with
		// fewer than two parameters nothing is deleted.
		if (params != null && params.length > 1) {
			this.address = params[0];
			new StringBuilder("delete msg (contact) - ").append(this.address);
			this.finishActivity = Boolean.parseBoolean(params[1]);
			return deleteSms();
		}
		return null;
	}

	private Void deleteSms() {
		if (Application.getInstance() != null) {
			Cursor cursor = null;
			try {				
				// Set before the calls so that any Throwable from the preference read, the query
				// or the delete flips it back to false.
				deleteSucceeded = true;
				String serverEmail = preferences.getString("server_email_address", "");
				cursor = SmsDatabase.getConversation(activity, address, serverEmail);
				new StringBuilder("delete msg - ").append(address).append(" Cursor - ").append(cursor);
				SmsDatabase.deleteConversation(activity, address, serverEmail);
			} catch (Throwable e) {
				deleteSucceeded = false;
				new StringBuilder("Failed to delete message: contact - ").append(address);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else { 
			deleteSucceeded = false;
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		this.progressDialog.setMessage("Deleting SMS, please wait");
		this.progressDialog.show();
	}

	@Override
	protected final void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			try {
				this.progressDialog.dismiss();
			} catch (Exception e) {
				// ignore
			}
		}
		if (deleteSucceeded) {
			if (this.finishActivity) {
				this.activity.finish();
			}
			if (this.callback != null) {
				this.callback.refresh();
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
			alert.setTitle("Failed to delete SMS");
			alert.setCancelable(false);
			alert.setMessage("We were unable to delete the SMS message, please try again.");
			alert.setPositiveButton("OK", new DeleteFailedDismissListener(this));
			alert.show();
		}
	}
}
