package com.lorsarix.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardLongClickListener implements View.OnLongClickListener {
	final DialerFragment fragment;
	
	HideKeyboardLongClickListener(DialerFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onLongClick(View v) {
		InputMethodManager imm = (InputMethodManager) fragment.k().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fragment.inputView.getWindowToken(), 0);
		return false;
	}
}
