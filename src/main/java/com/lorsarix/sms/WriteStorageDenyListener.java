/*
 * Dialog button handler that behaves like the read-storage one: any button index just dismisses
 * the dialog it arrives with.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;

/**
 * Closes the dialog. The held fragment is never used.
 */
final class WriteStorageDenyListener implements DialogInterface.OnClickListener {
	final SMSConversationFragment fragment;

	WriteStorageDenyListener(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
