/*
 * Checks the contact, favourites, call-log and search screens against `FakeContacts`, a content
 * provider over an in-memory SQLite database registered under the contacts authority. `setUp`
 * creates the provider again for each test and fills it with two contacts that have phones, one of
 * them starred, plus one contact with no phone. Helpers host a fragment, read the names in a
 * `ListView`, tap a row after laying the list out, press dialog buttons and poll the main looper.
 * The tests then check the intents each action starts and the rows that are written.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsarix.sms.SMSConversationActivity;
import com.lorsarix.ui.CallLogActivity;
import com.lorsarix.ui.CallLogFragment;
import com.lorsarix.ui.ContactsFragment;
import com.lorsarix.ui.FavoritesFragment;
import com.lorsarix.ui.SearchActivity;
import com.lorsarix.utilities.BlockedNumbersStore;
import com.lorsarix.utilities.CallLogDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** PEOPLE, FAVS, RECENT and search over a contacts provider registered for the test. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Set in `setUp` for each test, since Robolectric gives each test its own application.
     */
    private Application app;

    /**
     * Building the provider runs `onCreate`, which makes a new empty database, so every test
     * starts with exactly these three contacts.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE);
        // Registered under "com.android.contacts", so the app's queries to contacts URIs reach
        // `FakeContacts.query`.
        Robolectric.buildContentProvider(FakeContacts.class).create("com.android.contacts");
        // AsyncTasks run on the calling thread, so contact loads finish before the next line
        // instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The starred flag is what FAVS filters on: only the second contact has it.
        FakeContacts.add("Alice", "5551111", false);
        FakeContacts.add("Bob", "5552222", true);
        // A contact with `has_phone_number` 0 and no phone rows; no list shows it, which the list
        // asserts check.
        FakeContacts.db.execSQL("INSERT INTO contacts(display_name, has_phone_number) VALUES ('Carol', 0)");
    }

    /**
     * The third contact is missing from PEOPLE because it has no phone number.
     */
    @Test
    public void peopleListsContactsAndActsOnTheTappedOne() {
        FragmentActivity activity = host(new ContactsFragment());
        ListView list = activity.findViewById(R.id.contacts_list);
        assertEquals(Arrays.asList("Alice", "Bob"), names(list, R.id.contact_name));

        // A tap opens the row's action panel; the buttons below act on that contact's number.
        View bob = tap(list, 1);
        assertEquals(View.VISIBLE, bob.findViewById(R.id.contact_actions_panel).getVisibility());
        bob.findViewById(R.id.contact_call).performClick();
        // The dial intent carries the number as the URI's scheme-specific part, for example
        // `tel:5552222` gives "5552222".
        assertEquals("5552222", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
        bob.findViewById(R.id.contact_sms).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMSConversationActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("5552222", sms.getStringExtra("CONTACT_NUMBER"));
        bob.findViewById(R.id.contact_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent's URI ends in the contact's row id in the provider.
        assertEquals(FakeContacts.idOf("Bob"), ContentUris.parseId(edit.getData()));

        ((EditText) activity.findViewById(R.id.search_box)).setText("ali");
        // The filter runs as typed, so the test polls until only one row matches "ali".
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Alice"), names(list, R.id.contact_name));
    }

    /**
     * Only starred contacts are listed, and the row's call button dials that contact's number.
     */
    @Test
    public void favsShowStarredContacts() {
        FragmentActivity activity = host(new FavoritesFragment());
        ListView list = activity.findViewById(R.id.favorites_list);
        assertEquals(Arrays.asList("Bob"), names(list, R.id.contact_name));
        tap(list, 0).findViewById(R.id.call_button).performClick();
        assertEquals("5552222", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    /**
     * Exercises a call-log row's block, unblock, call-back, create-contact and clear-log actions.
     */
    @Test
    public void recentShowsCallsBlocksCreatesContactAndClears() {
        CallLogDatabase.getInstance(app);
        // `getInstance` must run before the static calls, and clearing first removes rows left by
        // earlier tests.
        CallLogDatabase.clearCallLog();
        // Rows are listed newest first, by the last argument: 2000 comes before 1000, so the named
        // row is first.
        CallLogDatabase.insertCall("Unknown", "5553333", "", "t1", "00:10", "0", 1000L);
        CallLogDatabase.insertCall("Alice", "5551111", "Mobile:", "t2", "01:00", "2", 2000L);
        CallLogFragment fragment = new CallLogFragment();
        FragmentActivity activity = host(fragment);
        ListView list = activity.findViewById(R.id.call_log_list);
        // The unknown number's row shows its stored name, "Unknown", until a contact is made for
        // it.
        assertEquals(Arrays.asList("Alice", "Unknown"), names(list, R.id.contact_name));

        // Row 1 is the unknown number; its icons act on "5553333".
        View row = tap(list, 1);
        BlockedNumbersStore blocked = new BlockedNumbersStore(app);
        // Block and unblock write to the `BlockedNumbersStore` at once and switch the row between
        // its block and unblock icons.
        row.findViewById(R.id.block_icon).performClick();
        assertTrue(blocked.containsItem("5553333"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.unblock_icon).getVisibility());
        row.findViewById(R.id.unblock_icon).performClick();
        assertFalse(blocked.containsItem("5553333"));

        // Call back waits for CALL_PHONE, and the activity's forwarded grant places the call.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        row.findViewById(R.id.call_icon).performClick();
        // With CALL_PHONE denied, calling back first asks for the permission, which Robolectric
        // records as a started REQUEST_PERMISSIONS activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Passes the grant on as the hosting activity would; 0 is
        // `PackageManager.PERMISSION_GRANTED`, and the fragment then places the waiting call.
        fragment.onPermissionResult(2004, 0);
        assertEquals("5553333", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());

        // Edit on an unknown number: create a contact named Dave.
        row.findViewById(R.id.edit_icon).performClick();
        // The first dialog's positive button chooses to create a new contact and opens a second
        // dialog that asks for the name.
        press(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name is typed with spaces around it, but the new contact is found as "Dave", so they
        // are trimmed before it is stored.
        editText(nameDialog.getWindow().getDecorView()).setText(" Dave ");
        press(nameDialog);
        // Saving goes through `FakeContacts.insert`: first a raw contact, then a phone row bound
        // to its id.
        assertEquals("5553333", FakeContacts.numberOf("Dave"));
        // The list reloads and shows the new contact's name in place of "Unknown".
        assertEquals(Arrays.asList("Alice", "Dave"), names(list, R.id.contact_name));

        activity.findViewById(R.id.clear_button).performClick();
        // Clearing asks for confirmation; the log is emptied only after the positive button.
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The other version's call log: a picked contact the provider gives no cursor for opens no editor. */
    @Test
    public void otherCallLogUpdateWithAPickedContactWithoutCursorOpensNothing() {
        // `CallLogActivity` is hosted as a fragment; its log database must exist before it is
        // built.
        CallLogDatabase.getInstance(app);
        CallLogActivity fragment = new CallLogActivity();
        FragmentActivity activity = host(fragment);
        // The number the picked contact would be updated with, set as a row action would set it.
        fragment.selectedNumber = "5553333";
        // The lookup URI has three path segments and does not end in "photo", so
        // `FakeContacts.query` returns `null` for it.
        fragment.onActivityResult(100, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/none")));
        // With no cursor for the picked contact, no editor intent may be started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The query comes in with the launching ACTION_SEARCH intent, and the menu's SearchView then
     * changes it.
     */
    @Test
    public void searchShowsTheQueryAndNarrowsAsTyped() {
        Intent intent = new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "o");
        // Only "Bob" contains "o": "Alice" has none, and "Carol" matches but has no phone number.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // `onCreateOptionsMenu` is called by hand to get the SearchView that the app puts in its
        // menu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ListView list = activity.findViewById(R.id.contacts_list);
        // Results load asynchronously, so the test polls until the single match appears.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Bob"), names(list, R.id.contact_name));

        SearchView searchView = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
        // Changing the query without submitting it narrows the list: "a" leaves only "Alice",
        // since "Bob" has no "a" and "Carol" has no phone.
        searchView.setQuery("a", false);
        waitFor(() -> names(list, R.id.contact_name).equals(Arrays.asList("Alice")));
        tap(list, 0).findViewById(R.id.contact_call).performClick();
        assertEquals("5551111", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    /**
     * After add, add, remove, add, the store holds two items, and none has leading or trailing
     * spaces or is empty.
     */
    @Test
    public void blockedNumbersKeepNoSeparatorSpaces() {
        BlockedNumbersStore store = new BlockedNumbersStore(app);
        store.addItem("5551111");
        store.addItem("5552222");
        store.removeItem("5552222");
        store.addItem("5553333");
        for (String item : store.getItems()) {
            assertEquals(item.trim(), item);
            assertFalse(item.isEmpty());
        }
        // Removing "5552222" left no empty entry behind: two items remain.
        assertEquals(2, store.getItems().size());
    }

    // ---------------------------------------------------------------------------------------

    private static FragmentActivity host(Fragment fragment) {
        // A new bare activity for each call, so each fragment test gets its own host.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idle so the fragment's loaders and posted work finish before the caller reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds each row through the adapter rather than reading the list's children, so every row is
     * read, whether laid out or not.
     */
    private static java.util.List<String> names(ListView list, int id) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return names;
    }

    /**
     * Measures and lays out the list at 480 by 2000 px so it creates child views, then clicks a
     * row as a touch would.
     */
    private static View tap(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // `getChildAt` counts from the first visible row, which after a fresh layout is position
        // 0, so the position and the child index agree.
        View row = list.getChildAt(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return row;
    }

    /**
     * Presses the positive button and idles so the dialog's action and any new dialog are done
     * before the next line.
     */
    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first EditText under `view`; `null` if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // The `instanceof` test in the loop condition ends the loop at once for views that have no
        // children.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Polls at most 100 times, idling before each 20 ms sleep (about 2 s), then fails the test if
     * the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Unlike the polling helper in `CallsTest`, this one asserts by itself.
        assertTrue(condition.getAsBoolean());
    }

    /** A contacts provider over an in-memory database: contacts, their phones and phone lookup. */
    public static final class FakeContacts extends ContentProvider {
        /**
         * Static so the test's helpers read and write the same database that the provider instance
         * serves.
         */
        static SQLiteDatabase db;
        /**
         * A real 2 by 2 PNG encoded with `ImageIO`, so the app gets decodable bytes as the contact
         * photo.
         */
        static final byte[] PNG = png();

        private static byte[] png() {
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                // An `IOException` is not expected when writing to memory; if one happens, it
                // fails the class's setup.
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
                return out.toByteArray();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Inserts a contact and then its phone; `insertPhone` is what marks the contact as having
         * a number.
         */
        static void add(String name, String number, boolean starred) {
            long id = insertContact(name, starred);
            insertPhone(id, number);
        }

        static long insertContact(String name, boolean starred) {
            ContentValues v = new ContentValues();
            v.put("display_name", name);
            // Starts at 0 so a contact counts as having a number only once a phone row exists for
            // it.
            v.put("has_phone_number", 0);
            v.put("starred", starred ? 1 : 0);
            return db.insert("contacts", null, v);
        }

        static void insertPhone(long contactId, String number) {
            ContentValues v = new ContentValues();
            v.put("contact_id", contactId);
            v.put("data1", number);
            v.put("data2", 2);
            db.insert("phones", null, v);
            // Marks the owning contact as having a phone, as the real provider would, so the lists
            // and search pick it up.
            db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] {contactId});
        }

        /**
         * Returns -1 when no contact has this name.
         */
        static long idOf(String name) {
            try (Cursor c = db.rawQuery("SELECT _id FROM contacts WHERE display_name = ?", new String[] {name})) {
                // With duplicate names, this returns the first row the query gives.
                return c.moveToFirst() ? c.getLong(0) : -1;
            }
        }

        /**
         * Returns the contact's first phone number, or `null` if it has none or the name is
         * unknown (id -1 matches no row).
         */
        static String numberOf(String name) {
            try (Cursor c = db.rawQuery("SELECT data1 FROM phones WHERE contact_id = ?",
                    new String[] {String.valueOf(idOf(name))})) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public boolean onCreate() {
            // `create(null)` opens an in-memory database, so nothing outlives the provider
            // instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER,"
                    + " starred INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1)");
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT,"
                    + " data2 INTEGER, data3 TEXT, custom_ringtone TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Sort orders may carry " COLLATE LOCALIZED"; it is cut before the sort is passed to
            // this plain SQLite database.
            if (sort != null) sort = sort.replace(" COLLATE LOCALIZED", "");
            String first = uri.getPathSegments().get(0);
            // Phone lookup finds contacts by exact number, the last path segment. A number stored
            // with other formatting does not match.
            if (first.equals("phone_lookup")) {
                return db.rawQuery("SELECT c._id, c.display_name, c.has_phone_number FROM contacts c"
                        + " JOIN phones p ON p.contact_id = c._id WHERE p.data1 = ?",
                        new String[] {uri.getLastPathSegment()});
            }
            // Only the bare `contacts` path is served here; `contacts/lookup/...` falls through to
            // `null`.
            if (first.equals("contacts") && uri.getPathSegments().size() == 1) {
                return db.query("contacts", projection, selection, args, null, null, sort);
            }
            // Phone rows are served for paths whose first segment is `data` and whose last segment
            // is `phones`.
            if (first.equals("data") && "phones".equals(uri.getLastPathSegment())) {
                return db.query("phones", projection, selection, args, null, null, sort);
            }
            if (first.equals("contacts") && "photo".equals(uri.getLastPathSegment())) {
                // Only Alice has a photo, as most contacts on a phone have none.
                MatrixCursor photo = new MatrixCursor(new String[] {"data15"});
                // The photo path has the contact id as its second segment; any contact but "Alice"
                // gets an empty cursor.
                if (uri.getPathSegments().get(1).equals(String.valueOf(idOf("Alice")))) {
                    photo.addRow(new Object[] {PNG});
                }
                return photo;
            }
            // Every other URI gets `null`, which the call-log test relies on.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A raw contact becomes a new unstarred contact, and its id is returned for the data
            // rows that follow.
            if (uri.getPathSegments().get(0).equals("raw_contacts")) {
                return ContentUris.withAppendedId(uri, insertContact(values.getAsString("display_name"), false));
            }
            // Data rows name their contact by `raw_contact_id`; since `raw_contacts` ids are the
            // contact ids, it is used directly.
            long id = values.getAsLong("raw_contact_id");
            if ("vnd.android.cursor.item/phone_v2".equals(values.getAsString("mimetype"))) {
                insertPhone(id, values.getAsString("data1"));
            }
            // Data rows of other types are accepted but not stored; the returned URI ends in the
            // contact id.
            return ContentUris.withAppendedId(uri, id);
        }

        /**
         * `getType`, `delete` and `update` do nothing; the tests use only queries and inserts.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
