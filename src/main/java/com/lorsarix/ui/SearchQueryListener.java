/*
 * Passes the search box text to the search fragment's filter on every change and on submit.
 */
package com.lorsarix.ui;

import android.support.v7.widget.SearchView;

final class SearchQueryListener
implements SearchView.OnQueryTextListener {
    final SearchActivity activity;

    SearchQueryListener(SearchActivity searchActivity) {
        this.activity = searchActivity;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        return onQueryTextSubmit(query);
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        try {
            // Null or empty text leaves the last filter in place, so clearing the box does not
            // reset the list.
            if (query != null && !query.equalsIgnoreCase("")) {
                this.activity.searchFragment.setFilterText(query);
            }
        }
        catch (Throwable throwable) {
            // errors while filtering are ignored
        }
        // Returning false lets SearchView carry on with its default handling.
        return false;
    }
}
