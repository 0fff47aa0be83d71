/*
 * Runnable that sets the captured MenuItem enabled again; it only re-enables the item and starts
 * nothing else.
 */
package com.lorsarix.ui;

import android.view.MenuItem;

/**
 * Enables the refresh menu item again after the wait that follows a refresh.
 */
final class ReenableMenuItemRunnable implements Runnable {
    final AddCreditsActivity activity;
    final MenuItem item;

    ReenableMenuItemRunnable(final AddCreditsActivity activity, final MenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        item.setEnabled(true);
    }
}
