package com.lorsarix.ui;

import android.content.DialogInterface;

/**
 * The listener used to handle back button press in number preferences screen.
 */
final class NumberBackPressListener implements DialogInterface.OnClickListener
{
    /**
     * The {@link NumberPreferenceActivity} used.
     */
    final NumberPreferenceActivity activity;

    /**
     * Instantiates a listener.
     *
     * @param owner the {@link NumberPreferenceActivity} used.
     */
    NumberBackPressListener(final NumberPreferenceActivity owner)
    {
        activity = owner;
    }

    /**
     * {@inheritDoc}
     */
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // The button behaves like the system back key on the number preferences screen.
        activity.onBackPressed();
    }
}
