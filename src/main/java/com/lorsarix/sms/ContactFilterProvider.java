/*
 * Supplies contact cursors for text filtering in SMSConversationFragment. A null constraint
 * becomes a null filter. If the fragment's query throws, it returns an unfiltered ContactUtils
 * contact query instead.
 */
package com.lorsarix.sms;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.lorsarix.utilities.contacts.ContactUtils;

final class ContactFilterProvider implements FilterQueryProvider {
	final SMSConversationFragment fragment;

	ContactFilterProvider(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	public final Cursor runQuery(CharSequence constraint) {
		String filter = null;
		if (constraint != null) {
			filter = constraint.toString();
		}

		Cursor cursor;
		try {
			cursor = SMSConversationFragment.queryContacts(this.fragment, filter);
		} catch (Throwable e) {
			cursor = ContactUtils.queryContacts(this.fragment.getActivity(), false);
		}

		return cursor;
	}
}
