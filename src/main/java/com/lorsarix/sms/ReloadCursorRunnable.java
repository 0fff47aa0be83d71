/*
 * Posted by reloadConversations to the list view. It forwards the thread cursor to showCursor,
 * which reposts it to the UI thread, and ignores any failure.
 */
package com.lorsarix.sms;

import android.database.Cursor;

final class ReloadCursorRunnable implements Runnable {
	final ConversationListFragment fragment;
	final Cursor cursor;

	ReloadCursorRunnable(ConversationListFragment fragment, Cursor cursor) {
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
