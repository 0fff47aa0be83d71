/*
 * Handles a tap by calling ContactUtils.queryContacts on the fragment's activity, with true as its
 * flag argument.
 */
package com.lorsarix.ui;

import android.view.View;

import com.lorsarix.utilities.contacts.ContactUtils;

final class PermissionRequestListener
implements View.OnClickListener {
    final ContactSearchFragment fragment;

    PermissionRequestListener(ContactSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ContactUtils.queryContacts(this.fragment.getActivity(), true);
    }
}
