/*
 * Runnable that sets the toolbar title to the balance followed by " Credits", for example 12.5
 * becomes "12.5 Credits". It does so only when an action bar exists and the CreditManager currency
 * type equals Credits, ignoring case. Otherwise the title is left alone.
 */
package com.lorsarix.ui;

import com.lorsarix.utilities.credits.CreditManager;

/**
 * Shows the balance in the tab screen's toolbar for accounts billed in credits, as
 * SetCreditsTextRunnable does on the add-credits screen.
 */
final class CreditsUpdater implements Runnable {
    final SwipeTabsActivity activity;
    final double credits;

    CreditsUpdater(SwipeTabsActivity activity, double credits) {
        this.activity = activity;
        this.credits = credits;
    }

    @Override
    public final void run() {
        if (activity.getSupportActionBar() != null
                && CreditManager.getInstance().getCurrencyType().equalsIgnoreCase("Credits")) {
            activity.getSupportActionBar().setTitle(credits + " Credits");
        }
    }
}
