package com.lorsarix.ui;

import android.view.View;

/**
 * The create account listener.
 */
final class AccountCreateClickListener implements View.OnClickListener
{
	/**
	 * The {@link AccountCreationActivity} used.
	 */
	final AccountCreationActivity activity;

	/**
	 * Instantiates a new listener.
	 *
	 * @param owner the {@link AccountCreationActivity}.
	 */
	AccountCreateClickListener(final AccountCreationActivity owner)
	{
		activity = owner;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final View v)
	{
		// Validation and account creation both happen in the activity. This listener only forwards
		// the click.
		activity.validateAndCreate();
	}
}
