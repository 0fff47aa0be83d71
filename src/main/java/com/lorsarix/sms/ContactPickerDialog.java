/*
 * Contact-picker dialog whose list, adapter, context and preferences are static and shared by
 * every instance. The constructor sets the context and preferences. listView must be assigned
 * before initAdapter runs, because initAdapter binds the new filterable adapter to it.
 * queryContacts builds the name search against the contacts provider.
 */
package com.lorsarix.sms;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.lorsarix.R;

public final class ContactPickerDialog extends Dialog {
    // Contact Picker items
    static ListView listView;
    static IndexedCursorAdapter adapter;
    static Context context;
    static SharedPreferences prefs;

    public ContactPickerDialog(Context context, int theme) {
        super(context, theme);
        ContactPickerDialog.context = context;
        // Each new dialog overwrites the shared context and preferences, so the static helpers use
        // whichever dialog was built last.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Binds the contact list to a filterable adapter of contact names.
    static void initAdapter() {
        String[] columns = {"display_name", "_id"};
        adapter = new IndexedCursorAdapter(context, R.layout.contact_picker_row, columns,
                new int[]{R.id.contact_name, R.id.contact_id});
        adapter.setFilterQueryProvider(new ContactPickerFilterProvider());
        listView.setAdapter(adapter);
    }

    // Contacts with a phone number whose name contains the filter; limited to visible groups unless all contacts are shown.
    static Cursor queryContacts(String filter) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {"_id", "display_name"};
        // The preference defaults to true, so when it is unset every contact with a phone number
        // matches; only an explicit false limits results to visible groups.
        String selection = !prefs.getBoolean(context.getString(R.string.pref_show_all_contacts), true)
                ? "has_phone_number = '1' AND in_visible_group = '1' AND display_name LIKE ?"
                : "has_phone_number = '1' AND display_name LIKE ?";
        // The filter is bound as an argument, so quotes in it are not SQL, but % and _ still act
        // as wildcards. "an" matches "Dana"; a null filter becomes "%null%".
        String[] selectionArgs = {"%" + filter + "%"};
        return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                "display_name COLLATE LOCALIZED ASC");
    }
}
