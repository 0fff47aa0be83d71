/*
 * Page listener that rebuilds the options menu on every page selection and, only when there is no
 * fab, recomputes layout weights.
 */
package com.lorsarix.ui;

import android.support.v4.view.ViewPager;

/**
 * Tab change: the menu depends on the page, and without a FAB so do the layout weights.
 */
final class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    final SwipeTabsActivity activity;

    TabPageChangeListener(SwipeTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // Makes the system build the menu again for the newly selected page.
        activity.invalidateOptionsMenu();
        if (activity.fab == null) {
            activity.updateLayoutWeights();
        }
    }
}
