package com.lorsarix.ui;

import android.view.View;

import com.lorsarix.utilities.contacts.ContactUtils;

final class PermissionRequestListener
implements View.OnClickListener {
    final ContactsFragment2 fragment;

    PermissionRequestListener(ContactsFragment2 contactsFragment2) {
        this.fragment = contactsFragment2;
    }

    @Override
    public final void onClick(View view) {
        ContactUtils.queryContacts(this.fragment.getActivity(), true);
    }
}
