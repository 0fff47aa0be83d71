/*
 * Fragment that lists contacts matching a search text and lets a tapped row expand into call, SMS
 * and edit buttons. The adapter filters through ContactSearchQueryProvider, which reads this
 * fragment's preferences field, so onActivityCreated must run before any filtering. Without
 * contacts permission, onResume hides the list and shows a panel that starts a permission request.
 * onPermissionResult later rebuilds the adapter and reapplies the last filter text, or redials the
 * number waiting for call permission.
 */
package com.lorsarix.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorsarix.R;

import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.PermissionResultListener;

public final class ContactSearchFragment
extends Fragment
implements AdapterView.OnItemClickListener,
PermissionResultListener {
    private View rootView;
    private ListView listView = null;
    /**
     * Actions panel of the one row currently expanded, so tapping another row can collapse it. It
     * is null when no row is open.
     */
    private View expandedRow;
    private ContactSearchAdapter adapter = null;
    /**
     * Package-visible because ContactSearchQueryProvider reads the show-all-contacts flag from it.
     * It stays null until onActivityCreated.
     */
    SharedPreferences preferences = null;
    /**
     * Last number given to dialNumber, kept so it can be dialled again when request 2004 is
     * granted.
     */
    private String pendingNumber = "";
    /**
     * Last text given to setFilterText, reapplied when the adapter is rebuilt after request 2001
     * is granted.
     */
    private String filterText = "";

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // rootView is kept so onActivityCreated can find the list inside it.
        this.rootView = layoutInflater.inflate(R.layout.fragment_contacts, viewGroup, false);
        return this.rootView;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        this.listView = (ListView)this.rootView.findViewById(R.id.contacts_list);
        this.listView.setOnItemClickListener(this);
        this.listView.setFastScrollEnabled(true);
        this.setupAdapter();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The panel is looked up in the activity, not in rootView. If the layout lacks it, the
        // list's visibility is left as it is.
        View view = this.getActivity().findViewById(R.id.contacts_permission_panel);
        if (view != null) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                this.listView.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                // A fresh PermissionRequestListener is attached on every resume while permission
                // is missing.
                view.setOnClickListener(new PermissionRequestListener(this));
            } else {
                this.listView.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without an actions panel are ignored. A hidden panel is opened here, and a visible
        // one is closed by the final line.
        View actionsView = view.findViewById(R.id.contact_actions_panel);
        if (actionsView == null) return;
        if (actionsView.getVisibility() == View.GONE) {
            Activity activity = this.getActivity();
            if (activity != null) {
                // The soft keyboard is hidden before expanding, but only when a focused view with
                // a window token exists.
                Object systemService = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (systemService != null && systemService instanceof InputMethodManager) {
                    InputMethodManager manager = (InputMethodManager)systemService;
                    if (manager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    }
                }
            }
            actionsView.setVisibility(View.VISIBLE);
            // Keeps a single row expanded: the previous panel is hidden before this one is
            // recorded.
            if (this.expandedRow != null && this.expandedRow != actionsView) {
                this.expandedRow.setVisibility(View.GONE);
                this.expandedRow = null;
            }
            this.expandedRow = actionsView;
            // Grows the panel from zero to full size around its centre over 300 ms.
            ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(300);
            animation.setInterpolator(new AccelerateInterpolator());
            actionsView.startAnimation(animation);
            // Listeners are reattached on every expansion. Each gets the whole row view, from
            // which it reads the contact name and id.
            View callButton = actionsView.findViewById(R.id.contact_call);
            if (callButton != null) {
                callButton.setOnClickListener(new CallContactListener(this, view));
            }
            View smsButton = actionsView.findViewById(R.id.contact_sms);
            if (smsButton != null) {
                smsButton.setOnClickListener(new SmsContactListener(this, view));
            }
            View editButton = actionsView.findViewById(R.id.contact_edit);
            if (editButton == null) return;
            editButton.setOnClickListener(new ContactSearchEditListener(this, view));
            return;
        }
        actionsView.setVisibility(View.GONE);
    }

    /**
     * A null number is ignored. Otherwise the number is stored before PhoneCaller is asked to call
     * it, so a later grant of request 2004 can retry it.
     */
    final void dialNumber(String number) {
        if (number != null) {
            this.pendingNumber = number;
            PhoneCaller.placeCall(this.getActivity(), number);
        }
    }

    public final void setFilterText(String text) {
        this.filterText = text;
        // Needs setupAdapter to have run first. Each filter pass runs its query through
        // ContactSearchQueryProvider.runQuery.
        this.adapter.getFilter().filter(text);
    }

    private void setupAdapter() {
        // The display_name and _id columns map onto the row's name and id text views, which the
        // row listeners later read back.
        String[] columns = new String[]{"display_name", "_id"};
        this.adapter = new ContactSearchAdapter(this, this.getActivity(), R.layout.contact_list_item, columns, new int[]{R.id.contact_name, R.id.contact_id});
        this.adapter.setFilterQueryProvider(new ContactSearchQueryProvider(this));
        this.listView.setAdapter(this.adapter);
    }

    final Cursor queryContact(String contactId) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // Selects the contact whose _id equals the given id. With a null projection, every column
        // of that contact is returned.
        String selection = "_id = '" + contactId + "'";
        return this.getActivity().getContentResolver().query(uri, null, selection, null, null);
    }

    @Override
    public final void onPermissionResult(int requestCode, int grantResult) {
        // Request 2004 retries pendingNumber. Request 2001 shows the list, builds a new adapter
        // and reapplies filterText so the results match the search box. Denials and other codes do
        // nothing.
        if (requestCode == 2004 && grantResult == PackageManager.PERMISSION_GRANTED) {
            this.dialNumber(this.pendingNumber);
            return;
        }
        if (requestCode == 2001 && grantResult == PackageManager.PERMISSION_GRANTED) {
            this.listView.setVisibility(View.VISIBLE);
            this.setupAdapter();
            this.setFilterText(this.filterText);
        }
    }
}
