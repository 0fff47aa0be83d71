/*
 * Click handler for the favorites permission panel. It calls ContactUtils.queryContacts with the
 * flag true and ignores the returned value.
 */
package com.lorsarix.ui;

import android.view.View;

import com.lorsarix.utilities.contacts.ContactUtils;

final class FavoritesPermissionClickListener implements View.OnClickListener {
	final FavoritesFragment owner;
	
	FavoritesPermissionClickListener(FavoritesFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		ContactUtils.queryContacts(owner.getActivity(), true);
	}
}
