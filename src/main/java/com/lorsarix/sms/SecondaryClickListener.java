package com.lorsarix.sms;

import android.view.View;

/**
 * Opens the fragment's header menu on any click.
 */
final class SecondaryClickListener implements View.OnClickListener {
	final SMSConversationFragment fragment;

	SecondaryClickListener(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		this.fragment.showHeaderMenu();
	}
}
