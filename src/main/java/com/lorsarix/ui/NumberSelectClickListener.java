/*
 * Handles a tap on one number's radio button: it stores that row's position as the activity's
 * selectedIndex and notifies the adapter, so every row rebinds its checked state.
 */
package com.lorsarix.ui;

import android.view.View;

final class NumberSelectClickListener implements View.OnClickListener {
	
	final NumberSelectionActivity activity;
	private int position = 0;

	public NumberSelectClickListener(NumberSelectionActivity activity,int position) {
		this.activity = activity;
		this.position = position;	
	}

	@Override
	public final void onClick(View v) {		
		new StringBuilder()
	    .append("Radio Selected item - ")
	    .append(position);
		activity.selectedIndex = position;
		activity.numberAdapter.notifyDataSetChanged();
	}

}
