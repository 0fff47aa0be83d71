/*
 * Drawer selection handler that delegates to SwipeTabsActivity.openNavigationPage and then closes
 * the drawer.
 */
package com.lorsarix.ui;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;

/**
 * Drawer item: opens the account page of the item's title and closes the drawer.
 */
final class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
    final SwipeTabsActivity activity;

    NavigationItemListener(SwipeTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        SwipeTabsActivity.openNavigationPage(activity, item);
        activity.drawerLayout.closeDrawers();
        // Returning true tells NavigationView to show the item as selected.
        return true;
    }
}
