package com.lorsarix.ui;

import android.view.View;

/**
 * The listener for handling login click events.
 */
final class LoginClickListener implements View.OnClickListener
{
	/**
	 * The {@link GrooVeIPLoginActivity} to which the listener belongs to.
	 */
	final GrooVeIPLoginActivity activity;

	/**
	 * Instantiates a new listener.
	 *
	 * @param loginActivity the {@link GrooVeIPLoginActivity} to which the listener belongs to.
	 */
	LoginClickListener(final GrooVeIPLoginActivity loginActivity)
	{
		activity = loginActivity;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final View v)
	{
		// Same entry point as pressing Enter in LoginKeyListener.
		activity.onLoginClick(v);
	}
}
