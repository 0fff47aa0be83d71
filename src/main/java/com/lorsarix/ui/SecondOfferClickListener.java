package com.lorsarix.ui;

import android.content.Intent;
import android.view.View;

/**
 * Opens the web payment page to buy credits.
 */
final class SecondOfferClickListener implements View.OnClickListener {
    final AddCreditsActivity activity;

    SecondOfferClickListener(final AddCreditsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(activity, PurchaseCreditsActivity.class));
    }
}
