package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * The listener used for back button press in number verification.
 */
final class VerifyBackPressListener implements DialogInterface.OnClickListener
{
    /**
     * The {@link NumberPreferenceActivity} used.
     */
    final NumberPreferenceActivity activity;

    /**
     * Instantiates the listener.
     *
     * @param owner the {@link NumberPreferenceActivity} used.
     */
    VerifyBackPressListener(final NumberPreferenceActivity owner)
    {
        // Used for the back action while verifying a number.
        activity = owner;
    }

    /**
     * {@inheritDoc}
     */
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // The button behaves like the system back key.
        activity.onBackPressed();
    }
}
