package com.lorsarix.ui;

import android.app.AlertDialog;

/**
 * The listener used to handle 'failed sign-in' events.
 */

final class SignInFailedRunnable implements Runnable
{
    /**
     * The {@link LoginBaseActivity} used.
     */
    final LoginBaseActivity activity;

    /**
     * Instantiates the listener.
     *
     * @param owner the {@link LoginBaseActivity}.
     */
    SignInFailedRunnable(final LoginBaseActivity owner)
    {
        activity = owner;
    }

    /**
     * {@inheritDoc}
     */
    public final void run()
    {
        final String message;
        // lastError must not be null here, since synchronizing on null throws a
        // NullPointerException.
        synchronized (LoginBaseActivity.lastError)
        {
            message = LoginBaseActivity.lastError;
        }

        // The builder uses the owner's activity field as its context, not the owner object itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.activity);
        builder.setTitle("Failed to sign in to GrooVe IP");
        builder.setCancelable(true);
        builder.setMessage(message);
        builder
                .setPositiveButton("Ok", new SignInFailedOkListener(this));
        builder.show();
    }
}
