/*
 * Runnable wrapper that calls GrooVeIPLoginActivity.validateAndSignIn when run; it holds no state
 * beyond the activity, so one instance can be posted repeatedly.
 */
package com.lorsarix.ui;

/**
 * Runs the sign-in validation of the login activity.
 */
final class LoginSignInRunnable implements Runnable
{
	/**
	 * The {@link GrooVeIPLoginActivity} to operate upon.
	 */
	final GrooVeIPLoginActivity activity;

	/**
	 * Instantiates the runnable.
	 *
	 * @param loginActivity the {@link GrooVeIPLoginActivity} to operate upon.
	 */
	LoginSignInRunnable(final GrooVeIPLoginActivity loginActivity)
	{
		activity = loginActivity;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void run()
	{
		// Runs the activity's full validation and sign-in again each time it runs.
		activity.validateAndSignIn();
	}
}
