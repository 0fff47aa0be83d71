package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * The 'ok' button listener for 'sign-in failed' dialog.
 */
final class SignInFailedOkListener implements DialogInterface.OnClickListener
{
    /**
     * The {@link SignInFailedRunnable} used.
     */
    final SignInFailedRunnable parent;

    /**
     * Instantiates a new listener.
     *
     * @param owner the {@link SignInFailedRunnable}.
     */
    SignInFailedOkListener(final SignInFailedRunnable owner)
    {
        // "Ok" only closes the dialog. Nothing is done with the parent runnable.
        parent = owner;
    }

    /**
     * {@inheritDoc}
     */
    public final void onClick(final DialogInterface dialog, final int which)
    {
        //no-op
    }
}
