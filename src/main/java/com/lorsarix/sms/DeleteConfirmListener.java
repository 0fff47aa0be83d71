/*
 * Handles Delete in the conversation long-press dialog by asking for confirmation, reusing the
 * contact label and number captured there.
 */
package com.lorsarix.sms;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final ConversationListFragment fragment;
	final String message;
	final String number;

	DeleteConfirmListener(ConversationListFragment fragment, String message, String number) {
		this.fragment = fragment;
		this.message = message;
		this.number = number;
	}

	/**
	 * Yes runs DeleteYesListener, which reads the number and the fragment back from this object;
	 * No does nothing.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
		builder.setTitle("Are you sure you want to delete this conversation?");
		builder.setMessage(this.message);
		builder.setCancelable(true).setPositiveButton("Yes", new DeleteYesListener(this));
		builder.setNegativeButton("No", new DeleteCancelListener(this));
		builder.show();
	}
}
