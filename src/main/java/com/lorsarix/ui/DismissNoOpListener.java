package com.lorsarix.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The no operation dismiss listener.
 */
final class DismissNoOpListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link Activity} used.
	 */
	final Activity activity;

	/**
	 * Instantiates a no operation dismiss listener.
	 *
	 * @param owner the {@link Activity}.
	 */
	DismissNoOpListener(final Activity owner)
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
