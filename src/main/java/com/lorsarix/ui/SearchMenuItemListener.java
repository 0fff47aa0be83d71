/*
 * Menu handler that starts SearchActivity with an explicit intent whose action is ACTION_SEARCH.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.view.MenuItem;

/**
 * The tab screen's search action: opens the search screen.
 */
final class SearchMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final SwipeTabsActivity activity;

    SearchMenuItemListener(SwipeTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.startActivity(new Intent(activity, SearchActivity.class).setAction(Intent.ACTION_SEARCH));
        // Returning true consumes the click, so onOptionsItemSelected is not called for it.
        return true;
    }
}
