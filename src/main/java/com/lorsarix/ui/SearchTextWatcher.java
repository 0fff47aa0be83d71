/*
 * Feeds every edit of the contacts search box into the adapter's filter, which runs
 * ContactFilterQueryProvider, and then sets the adapter on the list again. Only onTextChanged
 * acts.
 */
package com.lorsarix.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Search field changed
 */
final class SearchTextWatcher implements TextWatcher {

    final ContactsFragment fragment;

    SearchTextWatcher(ContactsFragment theFragment) {
        fragment = theFragment;
        return;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        return;
    }

    @Override
    public final void beforeTextChanged(CharSequence a, int b, int c, int d) {
        return;
    }

    @Override
    public final void onTextChanged(CharSequence a, int b, int c, int d) {
        // Filter.filter runs the query off the UI thread and swaps in the result later, so the
        // list updates after this call returns.
        fragment.adapter.getFilter().filter(a);
        fragment.listView.setAdapter(fragment.adapter);
    }
}
