/*
 * Starts PurchaseCreditsActivity from the AddCreditsActivity it holds, with an explicit intent and
 * no extras; the clicked view is ignored.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.view.View;

/**
 * Opens the web payment page to buy credits.
 */
final class BuyCreditsClickListener implements View.OnClickListener {
    final AddCreditsActivity activity;

    BuyCreditsClickListener(final AddCreditsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(activity, PurchaseCreditsActivity.class));
    }
}
