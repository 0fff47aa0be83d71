package com.lorsarix.ui;

import android.app.Activity;
import android.content.SharedPreferences;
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
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.ToneListener;

public final class ContactsFragment2
extends Fragment
implements AdapterView.OnItemClickListener,
ToneListener {
    private View rootView;
    private ListView listView = null;
    private View expandedRow;
    private ContactSearchAdapter adapter = null;
    SharedPreferences preferences = null;
    private String pendingNumber = "";
    private String filterText = "";

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(com.c.b.a.g.p, viewGroup, false);
        return this.rootView;
    }

    @Override
    public final void c(Bundle bundle) {
        super.c(bundle);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.k());
        this.listView = (ListView)this.rootView.findViewById(com.c.b.a.f.R);
        this.listView.setOnItemClickListener(this);
        this.listView.setFastScrollEnabled(true);
        this.setupAdapter();
    }

    @Override
    public final void v() {
        super.v();
        View view = this.k().findViewById(com.c.b.a.f.i);
        if (view != null) {
            if (android.support.v4.content.a_2.a(this.k(), "android.permission.READ_CONTACTS") != 0) {
                this.listView.setVisibility(8);
                view.setVisibility(0);
                view.setOnClickListener(new PermissionRequestListener(this));
            } else {
                this.listView.setVisibility(0);
                view.setVisibility(8);
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View actionsView = view.findViewById(com.c.b.a.f.X);
        if (actionsView == null) return;
        if (actionsView.getVisibility() == 8) {
            Activity activity = this.k();
            if (activity != null) {
                Object systemService = activity.getSystemService("input_method");
                if (systemService != null && systemService instanceof InputMethodManager) {
                    InputMethodManager manager = (InputMethodManager)systemService;
                    if (manager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    }
                }
            }
            actionsView.setVisibility(0);
            if (this.expandedRow != null && this.expandedRow != actionsView) {
                this.expandedRow.setVisibility(8);
                this.expandedRow = null;
            }
            this.expandedRow = actionsView;
            ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.5f, 1, 0.5f);
            animation.setDuration(300);
            animation.setInterpolator(new AccelerateInterpolator());
            actionsView.startAnimation(animation);
            View callButton = actionsView.findViewById(com.c.b.a.f.L);
            if (callButton != null) {
                callButton.setOnClickListener(new CallContactListener(this, view));
            }
            View smsButton = actionsView.findViewById(com.c.b.a.f.bK);
            if (smsButton != null) {
                smsButton.setOnClickListener(new SmsContactListener(this, view));
            }
            View dialButton = actionsView.findViewById(com.c.b.a.f.aB);
            if (dialButton == null) return;
            dialButton.setOnClickListener(new DialContactListener(this, view));
            return;
        }
        actionsView.setVisibility(8);
    }

    final void dialNumber(String number) {
        if (number != null) {
            this.pendingNumber = number;
            PhoneCaller.placeCall(this.k(), number);
        }
    }

    public final void setFilterText(String text) {
        this.filterText = text;
        this.adapter.getFilter().filter(text);
    }

    private void setupAdapter() {
        String[] columns = new String[]{"", ""};
        this.adapter = new ContactSearchAdapter(this, this.k(), com.c.b.a.g.n, columns, new int[]{com.c.b.a.f.Q, com.c.b.a.f.P});
        this.adapter.setFilterQueryProvider(new ContactFilterQueryProvider2(this));
        this.listView.setAdapter(this.adapter);
    }

    final Cursor queryContact(String contactId) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String selection = "" + contactId + "'";
        return this.k().getContentResolver().query(uri, null, selection, null, null);
    }

    @Override
    public final void onToneEvent(int code, int result) {
        if (code == 2004 && result == 0) {
            this.dialNumber(this.pendingNumber);
            return;
        }
        if (code == 2001 && result == 0) {
            this.listView.setVisibility(0);
            this.setupAdapter();
            this.setFilterText(this.filterText);
        }
    }
}
