/*
 * Opens the number preferences screen and closes the current selection screen.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.view.View;

final class OpenPreferencesListener implements View.OnClickListener
{
	final NumberSelectionActivity activity;
	
	OpenPreferencesListener(NumberSelectionActivity activity)
	{
		this.activity = activity;
	}
    
    public final void onClick(final View v) 
    {
		// open the preference activity
		final Intent menuActivity = new Intent(activity, NumberPreferenceActivity.class);
		// CLEAR_TOP drops screens above an existing preferences instance, and finish removes this
		// screen.
		menuActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(menuActivity);
		activity.finish();
	}
}
