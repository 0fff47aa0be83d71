/*
 * Handler for the No button of the delete confirmation. It does nothing and lets the dialog
 * dismiss.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;

final class DeleteCancelListener implements DialogInterface.OnClickListener {
	final DeleteConfirmListener parent;

	DeleteCancelListener(DeleteConfirmListener parent) {
		this.parent = parent;
	}

	public final void onClick(DialogInterface dialog, int which) {
	}
}
