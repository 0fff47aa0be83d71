/*
 * Hides the soft keyboard when the view is long-pressed, using the window token of the digits
 * field on the dialer screen.
 */
package com.lorsarix.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardLongClickListener implements View.OnLongClickListener {
	final DialerScreen fragment;
	
	HideKeyboardLongClickListener(DialerScreen fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onLongClick(View v) {
		InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fragment.digitsField.getWindowToken(), 0);
		// Returning false leaves the long press unconsumed, so the view's default long-press
		// handling still runs.
		return false;
	}
}
