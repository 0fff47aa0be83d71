/*
 * Forwards any click to SMSConversationFragment.showAttachMenu, ignoring the view. The fragment is
 * held for as long as the listener lives.
 */
package com.lorsarix.sms;

import android.view.View;

/**
 * Opens the fragment's attach-picture menu on any click.
 */
final class AttachButtonClickListener implements View.OnClickListener {
	final SMSConversationFragment fragment;

	AttachButtonClickListener(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		this.fragment.showAttachMenu();
	}
}
