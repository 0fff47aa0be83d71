package com.lorsarix.sms;

import android.view.View;

/**
 * Opens the fragment's menu on any click.
 */
final class TertiaryClickListener implements View.OnClickListener {
	final SMSConversationFragment fragment;

	TertiaryClickListener(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		this.fragment.showMenu();
	}
}
