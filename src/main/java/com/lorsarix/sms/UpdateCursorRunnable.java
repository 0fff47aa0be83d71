/*
 * Puts a thread cursor into the conversation list on the UI thread.
 */
package com.lorsarix.sms;

import android.database.Cursor;

final class UpdateCursorRunnable implements Runnable {
	final ConversationListFragment fragment;
	final Cursor cursor;

	UpdateCursorRunnable(ConversationListFragment fragment, Cursor cursor) {
		this.fragment = fragment;
		this.cursor = cursor;
	}

	public final void run() {
		try {
			// Null cursors are skipped. The first cursor after creation or onPause builds the
			// adapter and registers its observer; later cursors go through changeCursor, and then
			// the list is redrawn.
			if (this.cursor != null) {
				if (this.fragment.adapter == null) {
					this.fragment.adapter = new ThreadCursorAdapter(this.fragment, this.fragment.getActivity(), this.cursor);
					this.fragment.setConversationAdapter(this.fragment.adapter);
				} else {
					this.fragment.adapter.changeCursor(this.cursor);
					this.fragment.listView.invalidate();
				}
			}
		} catch (Throwable ignored) {
			;
		}

	}
}
