package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * The listener used to handle 'cancel' status in delete conversation dialog.
 */
final class ConversationCancelListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link AccountMenuHandler}
	 */
	final AccountMenuHandler menuHandler;

	/**
	 * Instantiates a new listener.
	 *
	 * @param handler the {@link AccountMenuHandler}.
	 */
	ConversationCancelListener(final AccountMenuHandler handler)
	{
		// The "No" button does nothing more, because the dialog closes itself after the press.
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
