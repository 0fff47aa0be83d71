/*
 * Sends every click on its view to the dialer screen's onDialerClick, whichever view was clicked.
 */
package com.lorsarix.ui;

import android.view.View;

final class DialerClickListener implements View.OnClickListener {
	final DialerScreen fragment;
	
	DialerClickListener(DialerScreen fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		fragment.onDialerClick();
	}
	
}
