/*
 * Each click builds a new TJPlacement for the stored placement name, with the activity as both
 * context and listener, and requests its content. The one-argument constructor uses the name
 * offerwall.
 */
package com.lorsarix.ui;

import android.view.View;

import com.tapjoy.TJPlacement;

/**
 * Requests the Tapjoy offer wall placement; the activity shows it once its content is ready.
 */
class FirstOfferClickListener implements View.OnClickListener {
    final AddCreditsActivity activity;
    final String placementName;

    FirstOfferClickListener(final AddCreditsActivity activity) {
        this(activity, "offerwall");
    }

    FirstOfferClickListener(final AddCreditsActivity activity, final String placementName) {
        this.activity = activity;
        this.placementName = placementName;
    }

    @Override
    public final void onClick(View v) {
        new TJPlacement(activity, placementName, activity).requestContent();
    }
}
