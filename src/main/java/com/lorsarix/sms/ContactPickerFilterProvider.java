/*
 * Supplies the contact picker's filter queries: it turns the constraint into a string and asks
 * ContactPickerDialog for matching contacts, with ContactUtils as the fallback.
 */
package com.lorsarix.sms;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.lorsarix.utilities.contacts.ContactUtils;

final class ContactPickerFilterProvider implements FilterQueryProvider {
	/**
	 * Filters the picker's contacts by the constraint. On failure it falls back to an unfiltered
	 * contact query made with no context.
	 */
	public final Cursor runQuery(CharSequence constraint) {
		String filter = null;
		// A null constraint stays a null filter and is passed on as is.
		if (constraint != null) {
			filter = constraint.toString();
		}

		Cursor cursor;
		try {
			cursor = ContactPickerDialog.queryContacts(filter);
		} catch (Throwable e) {
			cursor = ContactUtils.queryContacts(null, false);
		}

		return cursor;
	}
}
