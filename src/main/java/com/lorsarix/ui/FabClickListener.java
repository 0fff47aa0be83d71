/*
 * Click handler that only forwards to SwipeTabsActivity.showConversationPanel. The clicked view is
 * not used.
 */
package com.lorsarix.ui;

import android.view.View;

/**
 * The tab screen's FAB: slides up the dial pad panel.
 */
final class FabClickListener implements View.OnClickListener {
    final SwipeTabsActivity activity;

    FabClickListener(SwipeTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showConversationPanel();
    }
}
