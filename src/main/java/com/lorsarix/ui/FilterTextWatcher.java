/*
 * Feeds each edit of the search box into the adapter's filter, which reruns the fragment's LIKE
 * query, then sets the adapter on the list again. The before and after callbacks do nothing.
 */
package com.lorsarix.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class FilterTextWatcher implements TextWatcher {
	final FavoritesFragment owner;
	
	FilterTextWatcher(FavoritesFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		owner.adapter.getFilter().filter(s);
		owner.listView.setAdapter(owner.adapter);
	}
}
