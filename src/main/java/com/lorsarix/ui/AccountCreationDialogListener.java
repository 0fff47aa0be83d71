/*
 * Dialog button listener that keeps its AccountCreationActivity; pressing a button runs no action
 * of its own.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class AccountCreationDialogListener implements DialogInterface.OnClickListener {

	final AccountCreationActivity activity;
	
	AccountCreationDialogListener(AccountCreationActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}	
}
