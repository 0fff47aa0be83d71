package com.lorsarix.ui;

import android.view.View;

import com.lorsarix.utilities.contacts.ContactUtils;

final class ContactsPermissionClickListener2 implements View.OnClickListener {
	final FavoritesFragment owner;
	
	ContactsPermissionClickListener2(FavoritesFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		ContactUtils.queryContacts(owner.getActivity(), true);
	}
}
