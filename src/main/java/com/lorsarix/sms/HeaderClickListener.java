package com.lorsarix.sms;

import android.view.View;

/**
 * Opens the fragment's contact picker on any click.
 */
final class HeaderClickListener implements View.OnClickListener {
	final SMSConversationFragment fragment;

	HeaderClickListener(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		this.fragment.showContactPicker();
	}
}
