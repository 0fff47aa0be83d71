package com.lorsarix.ui;

import android.view.View;
import android.widget.CheckBox;

import com.lorsarix.R;

/**
 * The listener used to handle 'show/hide' toggle action in number preferences screen.
 */
final class ShowHideToggleListener implements View.OnClickListener
{
    /**
     * The {@link NumberPreferenceActivity} to which the listener belongs to.
     */
    final NumberPreferenceActivity activity;

    /**
     * Instantiates the listener.
     * 
     * @param owner the {@link NumberPreferenceActivity}.
     */
    ShowHideToggleListener(final NumberPreferenceActivity owner)
    {
        activity = owner;
    }

    /**
     * {@inheritDoc}
     */
    public final void onClick(final View view)
    {
        final View layout =
                activity.findViewById(R.id.toggle_layout);

        // The clicked view must be a CheckBox, or the cast throws.
        final CheckBox checkbox = (CheckBox) view;
        
        // Checked hides the layout with GONE, so it takes no space. Unchecked shows it again.
        if(checkbox.isChecked())
            layout.setVisibility(View.GONE);
        else
            layout.setVisibility(View.VISIBLE);
    }
}
