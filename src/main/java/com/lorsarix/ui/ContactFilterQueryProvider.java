/*
 * Runs the search behind the contact list filter: it asks the contacts provider for contacts that
 * have a phone number and whose display name contains the typed text, sorted by name in locale
 * order. A preference decides whether only contacts in visible groups count. If the query throws,
 * ContactUtils' unfiltered contact list is returned instead.
 */
package com.lorsarix.ui;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.FilterQueryProvider;

import com.lorsarix.R;
import com.lorsarix.utilities.contacts.ContactUtils;

/**
 * Contact search
 */
final class ContactFilterQueryProvider implements FilterQueryProvider {
    final ContactsFragment fragment;

    ContactFilterQueryProvider(ContactsFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public final Cursor runQuery(CharSequence charSequence) {

        String filter = charSequence != null ? charSequence.toString() : null;
        Cursor cursor = null;

        //Fall back to the full contact list if the filtered query fails
        try {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String selection;
            // The preference defaults to true, so while it is unset every contact with a number
            // can match, not just those in visible groups.
            boolean includeAll = fragment.prefs.getBoolean(fragment.getString(R.string.pref_show_all_contacts), true);
            if (!includeAll) {
                selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1' AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1' AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            } else {
                selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1' AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            }
            // The text goes in as a bound argument wrapped in % wildcards, so typing "an" matches
            // any display name containing "an".
            String[] selectionArgs = {"%" + filter + "%"};
            // Only the ID and display name are fetched, which are the two columns the list adapter
            // binds to each row.
            String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
            cursor = fragment.getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        } catch (Throwable ignore) {
            cursor = ContactUtils.queryContacts(fragment.getActivity(), false);
        }
        return cursor;
    }
}
