/*
 * Runs Linkify with all link types on the message input after every text change, so typed web
 * addresses, emails, phone numbers and map addresses become links. Errors are swallowed.
 */
package com.lorsarix.sms;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;

final class LinkifyTextWatcher implements TextWatcher {
	final SMSConversationFragment fragment;

	LinkifyTextWatcher(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	public final void afterTextChanged(Editable editable) {
	}

	public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	public final void onTextChanged(CharSequence text, int start, int before, int count) {
		try {
			Linkify.addLinks(this.fragment.messageInput, Linkify.ALL);
		} catch (Throwable ignored) {
			;
		}

	}
}
