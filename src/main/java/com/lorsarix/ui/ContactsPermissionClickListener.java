/*
 * Answers a tap on the contacts permission panel by asking the fragment to reload its contacts
 * with the force flag set.
 */
package com.lorsarix.ui;

import android.view.View;

/**
 * Contacts Permission Panel Clicked
 */
final class ContactsPermissionClickListener implements View.OnClickListener {

    final ContactsFragment fragment;

    ContactsPermissionClickListener(ContactsFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.reloadContacts(true);
    }
}
