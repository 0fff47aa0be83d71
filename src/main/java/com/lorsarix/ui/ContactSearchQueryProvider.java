/*
 * Supplies the cursor for each filter pass of the contact search adapter. It asks the contacts
 * provider for entries that have a phone number and whose display name contains the typed text,
 * sorted by display name. The fragment's preferences decide whether only contacts in visible
 * groups are included.
 */
package com.lorsarix.ui;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.FilterQueryProvider;

import com.lorsarix.R;

import com.lorsarix.utilities.contacts.ContactUtils;

final class ContactSearchQueryProvider
implements FilterQueryProvider {
    final ContactSearchFragment fragment;

    ContactSearchQueryProvider(ContactSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Cursor runQuery(CharSequence constraint) {
        String filter = constraint != null ? constraint.toString() : null;
        try {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String[] projection = new String[]{"_id", "display_name"};
            String selection;
            // pref_show_all_contacts defaults to true when unset, so the visible-group condition
            // is added only when the preference is explicitly false.
            if (!this.fragment.preferences.getBoolean(this.fragment.getString(R.string.pref_show_all_contacts), true)) {
                selection = "has_phone_number = '1' AND in_visible_group = '1' AND display_name LIKE ?";
            } else {
                selection = "has_phone_number = '1' AND display_name LIKE ?";
            }
            // The text is bound as a LIKE argument wrapped in percent signs. For example, "ann"
            // matches "Joanne", and an empty text matches every name.
            String[] selectionArgs = new String[]{"%" + filter + "%"};
            return this.fragment.getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, "display_name COLLATE LOCALIZED ASC");
        }
        catch (Throwable throwable) {
            return ContactUtils.queryContacts(this.fragment.getActivity(), false);
        }
    }
}
