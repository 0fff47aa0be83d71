/*
 * On any click, hides the soft keyboard by handing the dialer fragment's numberField window token
 * to the input method manager. The fragment must be attached, because getActivity is dereferenced.
 */
package com.lorsarix.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardClickListener implements View.OnClickListener {
	final DialerFragment fragment;
	
	HideKeyboardClickListener(DialerFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fragment.numberField.getWindowToken(), 0);
	}
}
