/*
 * Shows the device contacts in a searchable list and lets the user call, text or edit a contact
 * from an action panel inside the tapped row. onCreateView builds a cursor adapter whose filter
 * runs ContactFilterQueryProvider and hooks the search box to SearchTextWatcher; the list, adapter
 * and prefs fields are package-visible because those helper classes read them. Tapping a row opens
 * its action panel, closes any other open one, and binds the call, SMS and edit listeners to that
 * row. While the contacts permission is missing, a permission panel replaces the list, and the
 * permission callback later restores the list or repeats a pending dial.
 */
package com.lorsarix.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.PermissionResultListener;
import com.lorsarix.utilities.contacts.ContactUtils;

/**
 * Show list of contacts. Allows user to dial a contact from the list.
 */
public final class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener, PermissionResultListener {

    //============================================================================================

    ListView listView = null;
    /**
     * Created in onCreateView only when the layout has the list view; reloadContacts does nothing
     * while it is null.
     */
    ContactListAdapter adapter= null;
    /**
     * Read by ContactFilterQueryProvider for the show-all-contacts preference, so it has to be set
     * before any search runs.
     */
    SharedPreferences prefs = null;

    /**
     * The action panel last opened, kept so opening another row can close it first; at most one
     * panel is tracked.
     */
    View expandedView;
    /**
     * Display name of the contact whose panel was most recently opened.
     */
    String selectedName = null;
    /**
     * Last number passed to dialNumber, kept so onPermissionResult can repeat that dial after a
     * grant.
     */
    private String pendingNumber = "";
    /**
     * Created with the fragment and attached to the search box in onCreateView.
     */
    private TextWatcher searchWatcher = new SearchTextWatcher(this);


    //============================================================================================
    //Fragment Functions

    /**
    * Create View
    */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Log Screen View To Google Analytics
        if (LorsaRixService.tracker != null) {
            LorsaRixService.tracker.setScreenName("ContactManager");
            LorsaRixService.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Screen").setAction("On Create View").setLabel("Enter").setValue(1L).build());
        }

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching, since the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        listView = (ListView) v.findViewById(R.id.contacts_list);
        // Without the list view no adapter is built, so later reloads and searches find nothing to
        // update.
        if (listView != null) {

            listView.setOnItemClickListener(this);
            listView.setFastScrollEnabled(true);

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String[] columns = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
            // Columns map in order onto views: DISPLAY_NAME into contact_name and _ID into
            // contact_id, which the click listeners later read back from the row.
            adapter = new ContactListAdapter(this, getActivity(), R.layout.contact_list_item, columns, new int[] { R.id.contact_name, R.id.contact_id });
            // Text typed into the search box reaches this provider through the adapter's filter.
            adapter.setFilterQueryProvider(new ContactFilterQueryProvider(this));
            listView.setAdapter(adapter);
            ((EditText) v.findViewById(R.id.search_box)).addTextChangedListener(searchWatcher);
        }

        // Runs before the permission check; onActivityCreated and onResume then decide whether the
        // list or the permission panel is shown.
        reloadContacts(false);

        return(v);
    }


    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View parent = getView();
        if (parent != null) {
            // The panel is looked up in the fragment's own view here, while onResume looks it up
            // through the activity.
            updateContactsPanel(parent.findViewById(R.id.contacts_permission_panel));
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Rechecks on every resume, so a permission granted while the fragment was paused
            // brings the list back.
            updateContactsPanel(getActivity().findViewById(R.id.contacts_permission_panel));
        }
    }


    //============================================================================================

    /**
     * Show Contacts Panel Or Not
     */
    private void updateContactsPanel(View pv) {

        // Needs both an activity and the panel view; listView is used directly, so the layout must
        // have supplied the list.
        if (getActivity() != null && pv != null) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                listView.setVisibility(View.GONE);
                pv.setVisibility(View.VISIBLE);
                // Brings the panel above the list and asks for a new layout and redraw so the
                // switch shows at once.
                pv.bringToFront();
                pv.forceLayout();
                pv.invalidate();
                // A tap on the panel reloads contacts with force set, through
                // ContactsPermissionClickListener.
                pv.setOnClickListener(new ContactsPermissionClickListener(this));
            } else {
                listView.setVisibility(View.VISIBLE);
                pv.setVisibility(View.GONE);
                // With the permission held, every call here, including each resume, queries the
                // contacts again.
                reloadContacts(false);
            }
        }
    }


    //============================================================================================

    /**
     * (Re)load the contacts into the adapter
     */
    void reloadContacts(boolean force) {
        if (adapter != null) {
            // The cursor from ContactUtils replaces the one the adapter shows.
            Cursor cursor = ContactUtils.queryContacts(getActivity(), force);
            adapter.changeCursor(cursor);
        }
    }


    /**
     * Re-load a contact from the database
     */
    Cursor queryContact(String contactId) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String selectQuery = ContactsContract.Contacts._ID + " = '" + contactId + "'";
        ContentResolver cr = getActivity().getContentResolver();
        // Selects the one contact row whose _ID equals the given value, with every column (null
        // projection) and no sort order.
        return cr.query(uri, null, selectQuery, null, null);
    }

    //============================================================================================

    /**
     * Phone dial
     */
    void dialNumber(final String number) {

        // Stored before the call so onPermissionResult can repeat the dial with the same number
        // when request code 2004 reports a grant.
        pendingNumber = number;
        PhoneCaller.placeCall(getActivity(), pendingNumber);
    }


    //============================================================================================

    /**
     * Contact Selected. Show call button.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Each row has its own action panel; whether it is GONE decides if this tap opens or
        // closes it.
        View v = view.findViewById(R.id.contact_actions_panel); //Expanded view
        if (v != null) {
            if (v.getVisibility() == View.GONE) {
                v.setVisibility(View.VISIBLE);
                selectedName = ((TextView) view.findViewById(R.id.contact_name)).getText().toString();
                // Keeps one panel open at a time by hiding the one opened earlier in another row.
                if (expandedView != null && expandedView != v) {
                    expandedView.setVisibility(View.GONE);
                    expandedView = null;
                }
                expandedView = v;

                // Grows the panel from zero to full size around its centre over 300 ms, speeding
                // up toward the end.
                ScaleAnimation a = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                a.setDuration(300);
                a.setInterpolator(new AccelerateInterpolator());
                v.startAnimation(a);

                View clickButton = v.findViewById(R.id.contact_call);
                if (clickButton != null) {
                    // Listeners are made anew on each open and given the whole row, so they read
                    // the name and ID of the row that was tapped.
                    clickButton.setOnClickListener(new ContactCallClickListener(this, view));
                }

                View smsButton = v.findViewById(R.id.contact_sms);
                if (smsButton != null) {
                    smsButton.setOnClickListener(new ContactMessageClickListener(this, view));
                }

                View editButton = v.findViewById(R.id.contact_edit);
                if (editButton != null) {
                    editButton.setOnClickListener(new ContactEditClickListener(this, view));
                }
            } else {
                // Closing leaves expandedView on this panel; reopening the same panel then skips
                // the hide step because it is the same view.
                v.setVisibility(View.GONE);
            }
        }
    }


    //============================================================================================

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }


    //============================================================================================
    //Callback Functions

    /**
     * Contact Permissions Granted
     */
    @Override
    public final void onPermissionResult(int requestCode, int grantResult) {
        // Request code 2001 with a grant hides the permission panel, shows the list and loads the
        // contacts.
        if (requestCode == 2001 && grantResult == PackageManager.PERMISSION_GRANTED) {
            View pv = getActivity().findViewById(R.id.contacts_permission_panel);
            if (pv != null) {
                pv.setVisibility(View.GONE);
            }
            listView.setVisibility(View.VISIBLE);
            reloadContacts(false);
        } else if (requestCode == 2004 && grantResult == PackageManager.PERMISSION_GRANTED) {
            // Request code 2004 with a grant retries the number saved by the last dialNumber call;
            // any other code or a denial is ignored.
            dialNumber(pendingNumber);
        }
        return;
    }
}
