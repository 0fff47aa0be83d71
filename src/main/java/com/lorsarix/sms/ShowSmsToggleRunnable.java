/*
 * Applies an update_ui message on the UI thread. SHOW_SMS "true" shows the list and hides the
 * empty view; "false" does the reverse.
 */
package com.lorsarix.sms;

import android.os.Bundle;
import android.view.View;

final class ShowSmsToggleRunnable implements Runnable {
	final ConversationListFragment fragment;
	final Bundle bundle;

	ShowSmsToggleRunnable(ConversationListFragment fragment, Bundle bundle) {
		this.fragment = fragment;
		this.bundle = bundle;
	}

	@Override
	public final void run() {
		try {
			// Any other value leaves both views unchanged. A missing SHOW_SMS key throws, and the
			// exception is swallowed.
			if (this.bundle.getString("SHOW_SMS").equalsIgnoreCase("true")) {
				this.fragment.emptyView.setVisibility(View.GONE);
				this.fragment.listView.setVisibility(View.VISIBLE);
			} else if (this.bundle.getString("SHOW_SMS").equalsIgnoreCase("false")) {
				this.fragment.emptyView.setVisibility(View.VISIBLE);
				this.fragment.listView.setVisibility(View.GONE);
			}
		} catch (Throwable ignored) {
			;
		}

	}
}
