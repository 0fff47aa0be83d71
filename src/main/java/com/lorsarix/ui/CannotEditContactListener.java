/*
 * Dialog 5's Ok button; it runs no action of its own, so pressing it only closes the dialog.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class CannotEditContactListener implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	
	CannotEditContactListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		
	}
}
