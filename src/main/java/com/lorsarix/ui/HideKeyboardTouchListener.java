/*
 * Hides the soft keyboard from the digits field on every touch event the view reports, whether
 * down, move or up.
 */
package com.lorsarix.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardTouchListener implements View.OnTouchListener {
	final DialerScreen fragment;
	
	HideKeyboardTouchListener(DialerScreen fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fragment.digitsField.getWindowToken(), 0);
		// False leaves the event unconsumed, so the view still handles the touch itself and its
		// clicks still fire.
		return false;
	}
}
