package com.lorsarix.ui;

import android.view.View;

/**
 * The listener invoked for phone number search action in number preferences screen.
 */
final class NumberClickListener implements View.OnClickListener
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
    NumberClickListener(final NumberPreferenceActivity owner)
    {
        activity = owner;
    }

    /**
     * {@inheritDoc}
     */
    public final void onClick(final View view)
    {
        // Same search as pressing Enter in NumberEnterKeyListener.
        activity.searchNumbers();
    }
}
