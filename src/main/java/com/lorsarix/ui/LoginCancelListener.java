package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * The cancel action listener for login.
 */
final class LoginCancelListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link GrooVeIPLoginActivity} associated with the listener.
	 */
	final GrooVeIPLoginActivity activity;

	/**
	 * Instantiates the listener.
	 *
	 * @param owner the {@link GrooVeIPLoginActivity} to use.
	 */
	LoginCancelListener(final GrooVeIPLoginActivity owner)
	{
		activity = owner;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// cancel() is used rather than dismiss() so that any cancel listener on the dialog also
		// fires.
		dialog.cancel();
	}
}
