/*
 * Forwards a click to requestSelectedNumber on the owning selection activity, with no checks of
 * its own.
 */
package com.lorsarix.ui;

import android.view.View;

final class SelectionButtonListener implements View.OnClickListener
{
	final NumberSelectionActivity activity;
	
	SelectionButtonListener(NumberSelectionActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(View v)
	{
		activity.requestSelectedNumber();
	}
}
