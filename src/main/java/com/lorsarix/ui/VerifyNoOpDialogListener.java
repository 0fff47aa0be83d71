package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * The listener used for no-op actions in number verification.
 */
final class VerifyNoOpDialogListener implements DialogInterface.OnClickListener
{
    /**
     * The {@link NumberPreferenceActivity} used.
     */
    final NumberPreferenceActivity activity;

    /**
     * Instantiates the listener.
     *
     * @param owner the {@link NumberPreferenceActivity}.
     */
    VerifyNoOpDialogListener(final NumberPreferenceActivity owner)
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
