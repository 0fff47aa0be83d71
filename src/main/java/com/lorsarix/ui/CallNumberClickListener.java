/*
 * Handles the row's call icon by passing the fragment's selectedNumber to callNumber, doing
 * nothing while that number is null.
 */
package com.lorsarix.ui;

import android.view.View;

final class CallNumberClickListener implements View.OnClickListener {

	final CallLogFragment fragment;
	
	CallNumberClickListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {

		if (fragment.selectedNumber != null) {
			fragment.callNumber(fragment.selectedNumber);
		}

	}
	
}
