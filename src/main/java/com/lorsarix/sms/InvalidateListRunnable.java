/*
 * Runs on the UI thread to redraw the conversation list after the adapter's data changes. Any
 * failure is ignored.
 */
package com.lorsarix.sms;

final class InvalidateListRunnable implements Runnable {
	final ConversationDataObserver observer;

	InvalidateListRunnable(ConversationDataObserver observer) {
		this.observer = observer;
	}

	public final void run() {
		try {
			this.observer.fragment.listView.invalidate();
		} catch (Throwable ignored) {
			;
		}

	}
}
