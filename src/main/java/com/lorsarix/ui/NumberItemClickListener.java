/*
 * Stores the tapped position as the activity's selected index and notifies the adapter, so the
 * list redraws with the new selection.
 */
package com.lorsarix.ui;

import android.view.View;
import android.widget.AdapterView;

final class NumberItemClickListener implements AdapterView.OnItemClickListener
{
	final NumberSelectionActivity activity;
	
	NumberItemClickListener(NumberSelectionActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		activity.selectedIndex = position;
		activity.numberAdapter.notifyDataSetChanged();
	}
}
