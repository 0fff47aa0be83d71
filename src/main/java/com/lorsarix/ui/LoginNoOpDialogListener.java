package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * The listener invoked for a no-op dialog event.
 */
final class LoginNoOpDialogListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link LoginBaseActivity} used.
	 */
	final LoginBaseActivity activity;

	/**
	 * Instantiates a new listener.
	 *
	 * @param owner the {@link LoginBaseActivity}.
	 */
	LoginNoOpDialogListener(final LoginBaseActivity owner)
	{
		// The button only closes the dialog. Nothing is called on the activity.
		activity = owner;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final DialogInterface dialog, final int which)
	{
		//no-op
	}
}
