package com.lorsarix.ui;

import android.app.ProgressDialog;

/**
 * The runnable performing operations in-progress during sign-in process.
 */
final class SignInProgressRunnable implements Runnable
{
	/**
	 * The {@link LoginBaseActivity} used.
	 */
	final LoginBaseActivity activity;

	/**
	 * Instantiates a new runnable.
	 *
	 * @param owner the {@link LoginBaseActivity}
	 */
	SignInProgressRunnable(final LoginBaseActivity owner)
	{
		activity = owner;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void run()
	{
		try
		{
			final StringBuilder regStateText = new StringBuilder();

			regStateText.append("Signing in with: ").append(activity.phoneNumber);

			// Reuses the shared dialog when it exists, so repeated runs update its message instead
			// of stacking dialogs.
			if (LoginBaseActivity.progressDialog != null)
			{
				LoginBaseActivity.progressDialog.setMessage(regStateText);
			}
			else
			{
				// The dialog is indeterminate and cancelable, with an empty title.
				LoginBaseActivity.progressDialog = ProgressDialog.show(activity, "", regStateText.toString(), true);
				LoginBaseActivity.progressDialog.setCancelable(true);
			}
		}
		catch (Exception ex)
		{
		}
	}
}
