package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * The cancel action listener for delete account confirmation dialog.
 */
final class DeleteCancelListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link AccountMenuHandler}
	 */
	final AccountMenuHandler menuHandler;

	/**
	 * Instantiates the listener.
	 *
	 * @param handler the {@link AccountMenuHandler}.
	 */
	DeleteCancelListener(final AccountMenuHandler handler)
	{
		// Pressing the button closes the dialog, so nothing else is done on cancel.
		menuHandler = handler;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final DialogInterface dialog, final int which)
	{
		//no-op
	}
}
