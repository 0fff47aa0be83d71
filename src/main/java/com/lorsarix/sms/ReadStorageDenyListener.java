/*
 * Dialog button handler that dismisses the dialog whichever button index arrives; nothing else
 * follows from the press.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;

/**
 * Closes the dialog. The held fragment is never used.
 */
final class ReadStorageDenyListener implements DialogInterface.OnClickListener {
	final SMSConversationFragment fragment;

	ReadStorageDenyListener(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
