/*
 * Dialog 3's "Dial" button, which passes the fragment's selectedNumber to callNumber and does
 * nothing while that number is null.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class DialNumberCancelListener implements DialogInterface.OnClickListener {

	final CallLogFragment fragment;
	
	DialNumberCancelListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		if (fragment.selectedNumber != null) {
			fragment.callNumber(fragment.selectedNumber);
		}

	}	
}
