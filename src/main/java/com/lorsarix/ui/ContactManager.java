package com.lorsarix.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

/**
 * This class is an activity which is responsible for displaying
 * the list of contacts on the user's device.
 *
 */
public final class ContactManager extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Read from the hosting activity's "Add to Exising" extra, spelled as written. When true, a
     * tap returns the contact instead of showing the dialog.
     */
    private boolean addToExisting = false;

    /** The list of contacts. */
    ListView contactList = null;

    /** The adapter for the contacts list. */
    SimpleCursorAdapter contactAdapter = null;

    /** the edit box in which the user can enter a contact's name to filter the list with. */
    private EditText searchBox = null;

    /** Shared preferences for the app. */
    SharedPreferences prefs = null;

    /** Allows this activity to track when it has been terminated. */
    private ActivityTracker activityTracker = ActivityTracker.getInstance();

    /** Text watcher for the filter box. */
    private TextWatcher searchWatcher;

    /**
     * Default constructor for the ContactManager class.  Creates an instance
     * of the search box text watcher.
     */
    public ContactManager() {
        searchWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contactAdapter.getFilter().filter(s);
            }
        };
    }

    /**
     * Query the contacts having a phone number whose name contains the filter text.
     * Contacts outside the visible groups are left out unless invisible contacts are enabled.
     */
    static Cursor searchContacts(ContactManager manager, String filter) {
        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {"_id", "display_name"};
        // The preference defaults to true, which includes contacts outside visible groups. Only
        // false adds the in_visible_group condition.
        String clause = !manager.prefs.getBoolean(manager.getString(R.string.inviscontacts), true)
                ? "has_phone_number = '1' AND in_visible_group = '1' AND display_name LIKE ?"
                : "has_phone_number = '1' AND display_name LIKE ?";
        return manager.getActivity().getContentResolver().query(contactUri, projection, clause,
                new String[] { "%" + filter + "%" }, "display_name COLLATE LOCALIZED ASC");
    }

    /**
     * Start a call to the given number through the app.
     */
    static void dialNumber(ContactManager manager, String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The app's call scheme together with the Prefix extra routes the call through the app rather
        // than the system dialer.
        callIntent.setData(Uri.fromParts(manager.getString(R.string.grooveiptel), number, null));
        callIntent.putExtra("Prefix", true);
        // NEW_TASK lets the call screen start as its own task.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        manager.startActivity(callIntent);
    }

    /**
     * Called on the inflation of the Activity's graphical layout.
     */
    @Override
    public final View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // keep track of this activity.
        activityTracker.trackActivity(getActivity());
        View view = inflater.inflate(R.layout.contact_manager, container, false);
        // Extras come from the hosting activity's intent, so the flag applies to every instance in
        // that activity.
        Bundle bundle = getActivity().getIntent().getExtras();

        if (bundle != null) {
            addToExisting = bundle.getBoolean("Add to Exising");
        }
        
        // create the contact list (the list of all
        // contacts on the device).
        contactList = (ListView) view.findViewById(R.id.contactList);

        // listen for clicks on the list so that
        // we can detect when a contact is selected
        contactList.setOnItemClickListener(this);

        // enable fast scrolling through the contacts
        contactList.setFastScrollEnabled(true);

        // get the search box and add a text watcher to it
        searchBox = (EditText) view.findViewById(R.id.search_box);
        // The watcher is removed again in onDestroy, which needs the same searchWatcher instance.
        searchBox.addTextChangedListener(searchWatcher);

        // searchContacts reads prefs, so prefs must be set before the filter first runs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Column order must match the view id order: the name goes to contactEntryText and the id
        // to contactEntryKey.
        String fields[] = {"display_name", ContactsContract.Contacts._ID};

        // the adapter maps names to id's in order to
        // populate the contacts list.
        contactAdapter = new SimpleCursorAdapter(getActivity(), R.layout.contact_manager_item, null, fields,
                new int[] { R.id.contactEntryText, R.id.contactEntryKey }, 0);

        // create filter for the adapter so that we can filter
        // names when searching
        contactAdapter.setFilterQueryProvider(constraint -> searchContacts(this, String.valueOf(constraint)));

        // add the adapter to the list of contacts
        contactList.setAdapter(contactAdapter);

        return view;
    }

    /**
     * Stop tracking this activity and remove the search box's
     * text watcher.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // we no longer need to be contacted
        if (activityTracker != null) {
            activityTracker.untrackActivity(getActivity());
        }

        if (searchBox != null && searchWatcher != null) {
            searchBox.removeTextChangedListener(searchWatcher);
        }
    }

    /**
     * Event to fire when a contact is selected from
     * the contact list.
     *
     * @param parent The parent from which this data is coming.
     * @param view The row view holding the contact's name and id.
     * @param position The position of the selected row.
     * @param identifier The row id of the selected row.
     */
    @Override
    public final void onItemClick(AdapterView parent, View view, int position,
            long identifier) {
        try {
            LinearLayout layout = (LinearLayout) view;
            // The row's child 1 is the name and child 2 is the contact id. The id text is placed
            // directly in the query clause below.
            TextView text = (TextView) layout.getChildAt(1);
            String contactName = text.getText().toString();
            text = (TextView) layout.getChildAt(2);
            String contactId = text.getText().toString();

            ContentResolver contentResolver = getActivity().getContentResolver();
            Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
            String clause = ContactsContract.Contacts._ID + " = '" + contactId + "'";

            Cursor cur = contentResolver.query(contactUri, null, clause, null, null);
            // readAllContacts receives the cursor and the name, and returns parallel arrays of
            // labels and numbers.
            ContactRecord info = ContactUtils.readAllContacts(getActivity(), contactName, cur);

            String phones[] = info.getCallDescriptions();
            String numbers[] = info.getNumbers();

            // Only the first number is returned. A contact with no numbers throws here, and the
            // catch below drops the click.
            if (addToExisting) {
                // return the selected contact to the calling activity.
                Intent contactIntent = new Intent(getActivity(), CallLogActivity.class);
                // add the contact's first number and name to the result.
                contactIntent.putExtra("Existing Contact Number", numbers[0]);
                contactIntent.putExtra("Existing Contact Name", contactName);
                getActivity().setResult(getActivity().RESULT_OK, contactIntent);
                getActivity().finish();
            }
            else {
            	// show a dialog with options depending on how many numbers the selected
            	// contact has.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                
                // With several numbers no single number is shown, and the Dial listener receives
                // the labels to choose from.
                if (numbers.length > 1) {
                    builder.setMessage("Multiple Numbers");
                }
                else {
					if (numbers[0] != null) {
						builder.setMessage(PhoneNumberUtils.formatNumber(numbers[0]));
					}
				}

				builder.setTitle(contactName)
				.setCancelable(true)
                .setPositiveButton("Edit contact",
                        (dialog, which) -> ContactUtils.editContact(getActivity(), numbers[0]))
                        .setNegativeButton("Dial",
                                (dialog, which) -> {
                                    if (numbers.length > 1) {
                                        new AlertDialog.Builder(getActivity()).setTitle(contactName)
                                                .setItems(phones, (d, i) -> dialNumber(this, numbers[i])).show();
                                    } else {
                                        dialNumber(this, numbers[0]);
                                    }
                                })
                                .show();
            }
        } catch (Throwable t) {    
        }
    }

    /**
     * Reload the contacts and reapply the search filter.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // refresh the list of contacts with a new cursor.
        Cursor cur = ContactUtils.queryContacts(getActivity(), false);
        contactAdapter.changeCursor(cur);

        // The new cursor is unfiltered, so any text left in the search box is applied again.
        final Editable text = searchBox.getText();

        if (text != null) {
            try {
                if (text.toString() != null && !text.toString().equalsIgnoreCase("")) {
                    contactAdapter.getFilter().filter(text);
                }
            } catch (Throwable t) {    
            }
        }
    }
}
