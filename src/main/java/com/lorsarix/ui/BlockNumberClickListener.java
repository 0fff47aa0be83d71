/*
 * Click handler built per call log row from the fragment, a StringStore used for the check and the
 * row's two views. It reads fragment.selectedNumber at click time.
 */
package com.lorsarix.ui;

import android.view.View;

import com.lorsarix.utilities.BlockedNumbersStore;
import com.lorsarix.utilities.StringStore;

/**
 * Block button for a call log row. It hides the block view, shows the unblock view and stores the
 * number as blocked.
 */
final class BlockNumberClickListener implements View.OnClickListener {

	final CallLogFragment fragment;
	final StringStore lookup; 
	final View collapsedView;
	final View expandedView;
	
	BlockNumberClickListener(CallLogFragment fragment,StringStore lookup,View collapsedView,View expandedView) {
		this.fragment = fragment;
		this.lookup = lookup;
		this.collapsedView = collapsedView;
		this.expandedView = expandedView;
	}
	
	@Override
	public final void onClick(View v) {
		
		// A number that is already blocked is left alone, so repeated taps add no duplicate.
		if(lookup.containsItem(fragment.selectedNumber) == false)
		{						
			collapsedView.setVisibility(View.GONE);
			expandedView.setVisibility(View.VISIBLE);
			
			// A new BlockedNumbersStore is created on the fragment's context for each write, while
			// the check above goes through the lookup store given to the constructor.
			new BlockedNumbersStore(fragment.getContext()).addItem(fragment.selectedNumber);
		}
		
	}
	
	
}
