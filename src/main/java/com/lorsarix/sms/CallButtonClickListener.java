/*
 * Forwards any click to SMSConversationFragment.onCallButtonClick, whichever view was clicked.
 */
package com.lorsarix.sms;

import android.view.View;

/**
 * Calls the conversation's contact on any click.
 */
final class CallButtonClickListener implements View.OnClickListener {
	final SMSConversationFragment fragment;

	CallButtonClickListener(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		this.fragment.onCallButtonClick();
	}
}
