/*
 * A dialog button listener that does nothing, so the dialog's own dismissal on click is the only
 * effect.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class SelectionNoOpDialogListener implements DialogInterface.OnClickListener
{
	final NumberSelectionActivity activity;

	SelectionNoOpDialogListener(NumberSelectionActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) 
	{
		//no-op
	}
}
