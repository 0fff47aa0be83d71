package com.lorsarix.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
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
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

/**
 * Tab listing starred contacts that have a phone number, reusing the contact_manager layout.
 */
public final class FavoritesActivity extends Fragment implements AdapterView.OnItemClickListener
{
    /** The list of contacts. */
    ListView contactList = null;

    /** The adapter for the contacts list. */
    SimpleCursorAdapter favoritesAdapter = null;

    /** the edit box in which the user can enter a contact's name to filter the list with. */
    private EditText searchBox = null;

    /** Allows this activity to track when it has been terminated. */
    private ActivityTracker activityTracker = ActivityTracker.getInstance();

    /** Text watcher for the filter box. */
    private TextWatcher searchWatcher;

    /**
     * Default constructor for the FavoritesActivity class.  Creates an instance
     * of the search box text watcher.
     */
    public FavoritesActivity() {
        searchWatcher = new android.text.TextWatcher() {
            public void afterTextChanged(android.text.Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                favoritesAdapter.getFilter().filter(s);
            }
        };
    }
    
    /**
     * Called on the inflation of the Activity's graphical layout.
     */
    @Override
    public final View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // keep track of this activity.
        activityTracker.trackActivity(getActivity());
        View view = inflater.inflate(R.layout.contact_manager, container, false);
        
        // create the list of starred contacts.
        contactList = (ListView) view.findViewById(R.id.contactList);

        // listen for clicks on the list so that
        // we can detect when a contact is selected
        contactList.setOnItemClickListener(this);

        // enable fast scrolling through the contacts
        contactList.setFastScrollEnabled(true);

        // get the search box
        searchBox = (EditText) view.findViewById(R.id.search_box);
        
        // hide the search box.
        searchBox.setVisibility(android.view.View.GONE);

        String fields[] = {"display_name", ContactsContract.Contacts._ID};

        // the adapter maps names to id's in order to
        // populate the contacts list.
        favoritesAdapter = new SimpleCursorAdapter(getActivity(), R.layout.contact_manager_item, null, fields,
                new int[] { R.id.contactEntryText, R.id.contactEntryKey }, 0);

        // add the adapter to the list of contacts
        contactList.setAdapter(favoritesAdapter);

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
    	// Same row layout as ContactManager: child 1 is the name and child 2 is the id. Nothing
    	// here catches a failed cast or query.
    	LinearLayout layout = (LinearLayout) view;
		TextView text = (TextView) layout.getChildAt(1);
		String contactName = text.getText().toString();
		text = (TextView) layout.getChildAt(2);
		String contactId = text.getText().toString();

		ContentResolver contentResolver = getActivity().getContentResolver();
		final Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
		String clause = ContactsContract.Contacts._ID + " = '" + contactId
		+ "'";

		Cursor cur = contentResolver.query(contactUri, null, clause, null,
				null);
		ContactRecord info = ContactUtils.readAllContacts(getActivity(), contactName, cur);

		String names[] = info.getCallDescriptions();
		String numbers[] = info.getNumbers();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(contactName);

		// List item i dials numbers[i], so the labels and numbers arrays must stay parallel.
		builder.setItems(names, (dialog, which) -> PhoneCaller.placeCall(getActivity(), numbers[which]));
		builder.show();
    }

    /**
     * Reload the starred contacts.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // refresh the list of starred contacts with a new cursor.
    	final Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
		final String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME };
		// Only starred contacts that have at least one phone number are listed.
		final String clause = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1' AND " + ContactsContract.Contacts.STARRED + " = '1'";
		final String sort = ContactsContract.Contacts.DISPLAY_NAME
		+ " COLLATE LOCALIZED ASC";

		Cursor cur = getActivity().getContentResolver().query(contactUri,
				projection, clause, null, sort);

        // changeCursor closes the previous cursor, so reloading on every resume does not leave old
        // cursors open.
        favoritesAdapter.changeCursor(cur);
    }
}
