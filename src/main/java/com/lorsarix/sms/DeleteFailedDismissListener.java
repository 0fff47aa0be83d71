/*
 * Dialog button handler that ignores the button index and the DeleteSmsTask it holds, and only
 * dismisses the dialog it was called for.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;

/**
 * Closes the dialog on any button press; the owner task is only stored.
 */
final class DeleteFailedDismissListener implements DialogInterface.OnClickListener
{
	final DeleteSmsTask owner;
	
	DeleteFailedDismissListener(DeleteSmsTask owner)
	{
		this.owner = owner;
	}
	
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
         dialog.dismiss();
    }
}
