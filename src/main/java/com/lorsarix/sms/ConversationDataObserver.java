/*
 * Watches the conversation list adapter and, on each data change, posts an InvalidateListRunnable
 * to the UI thread so the list redraws.
 */
package com.lorsarix.sms;

import android.database.DataSetObserver;

final class ConversationDataObserver extends DataSetObserver {
	final ConversationListFragment fragment;

	ConversationDataObserver(ConversationListFragment fragment) {
		this.fragment = fragment;
	}

	public final void onChanged() {
		super.onChanged();
		this.fragment.getActivity().runOnUiThread(new InvalidateListRunnable(this));
	}
}
