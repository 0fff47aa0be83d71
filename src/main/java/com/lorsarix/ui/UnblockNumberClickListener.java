/*
 * Holds the fragment, the StringStore and the two row views passed in; on a click it reads the
 * fragment's current selectedNumber, not a number fixed at construction.
 */
package com.lorsarix.ui;

import android.view.View;

import com.lorsarix.utilities.StringStore;

/**
 * Unblock button for a call log row: the counterpart of BlockNumberClickListener. It hides the
 * unblock view, shows the block view and removes the number from the blocked numbers.
 */
final class UnblockNumberClickListener implements View.OnClickListener {

	final CallLogFragment fragment;
	final StringStore lookup;
	final View unblockView;
	final View blockView;

	UnblockNumberClickListener(CallLogFragment fragment, StringStore lookup, View unblockView, View blockView) {
		this.fragment = fragment;
		this.lookup = lookup;
		this.unblockView = unblockView;
		this.blockView = blockView;
	}

	@Override
	public final void onClick(View v) {
		// A number not in the store leaves both views untouched, so a second click does nothing.
		if (lookup.containsItem(fragment.selectedNumber)) {
			unblockView.setVisibility(View.GONE);
			blockView.setVisibility(View.VISIBLE);

			lookup.removeItem(fragment.selectedNumber);
		}
	}
}
