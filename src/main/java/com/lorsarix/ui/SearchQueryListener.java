package com.lorsarix.ui;

import android.support.v7.widget.fx;

final class SearchQueryListener
implements fx {
    final SearchActivity activity;

    SearchQueryListener(SearchActivity searchActivity) {
        this.activity = searchActivity;
    }

    @Override
    public final boolean a(String query) {
        try {
            if (query != null && !query.equalsIgnoreCase("")) {
                this.activity.searchResults.setFilterText(query);
            }
        }
        catch (Throwable throwable) {
            // errors while filtering are ignored
        }
        return false;
    }
}
