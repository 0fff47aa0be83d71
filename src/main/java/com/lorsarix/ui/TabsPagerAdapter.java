/*
 * Fragment adapter whose page count, titles and fragment types all come from the static
 * SwipeTabsActivity.tabTitles list, so the tabs follow that list's order.
 */
package com.lorsarix.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorsarix.sms.ConversationListFragment;

/**
 * The tab screen's pages, one per title in SwipeTabsActivity.tabTitles.
 */
final class TabsPagerAdapter extends FragmentPagerAdapter {
    final SwipeTabsActivity activity;

    TabsPagerAdapter(SwipeTabsActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        String title = SwipeTabsActivity.tabTitles.get(position);
        if (title.equals("SMS")) {
            return new ConversationListFragment();
        } else if (title.equals("PEOPLE")) {
            return new ContactsFragment();
        } else if (title.equals("RECENT")) {
            return new CallLogFragment();
        }
        // Any title other than SMS, PEOPLE or RECENT gets a FavoritesFragment.
        return new FavoritesFragment();
    }

    @Override
    public int getCount() {
        return SwipeTabsActivity.tabTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return SwipeTabsActivity.tabTitles.get(position);
    }
}
