/*
 * Runnable posted to the conversation list after a CLEAR_SMS message; it passes the reloaded
 * thread cursor to showCursor and drops any failure.
 */
package com.lorsarix.sms;

import android.database.Cursor;

final class ClearSmsCursorRunnable implements Runnable {
	final ConversationListFragment fragment;
	final Cursor cursor;

	ClearSmsCursorRunnable(ConversationListFragment fragment, Cursor cursor) {
		this.fragment = fragment;
		this.cursor = cursor;
	}

	public final void run() {
		try {
			this.fragment.showCursor(this.cursor);
		} catch (Throwable ignored) {
			;
		}

	}
}
