package com.lorsarix.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * The listener invoked for phone number search enter key clicks in number preferences screen.
 */
final class NumberEnterKeyListener implements View.OnKeyListener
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
    NumberEnterKeyListener(final NumberPreferenceActivity owner)
    {
        activity = owner;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean onKey(final View view, final int keyCode, final KeyEvent event)
    {
        // Enter is consumed on down and up, but only the down event runs searchNumbers, so one
        // press searches once.
        if((keyCode == android.view.KeyEvent.KEYCODE_ENTER))
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                activity.searchNumbers();
            return true;
        }

        // Other keys go back to the view.
        return false;
    }
}
