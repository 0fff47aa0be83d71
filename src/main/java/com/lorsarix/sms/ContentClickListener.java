/*
 * Forwards every click, whatever view it comes from, to showContactSuggestions on the fragment
 * given at construction.
 */
package com.lorsarix.sms;

import android.view.View;

/**
 * Shows the fragment's contact suggestions again on any click.
 */
final class ContentClickListener implements View.OnClickListener {
	final SMSConversationFragment fragment;

	ContentClickListener(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		this.fragment.showContactSuggestions();
	}
}
