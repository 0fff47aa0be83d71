/*
 * Runnable that hides the estimated calls and estimated minutes views on the add-credits screen,
 * in a form that can be queued to run later.
 */
package com.lorsarix.ui;

import android.view.View;

import com.lorsarix.R;

final class HideCreditViews implements Runnable {
    final AddCreditsActivity activity;

    HideCreditViews(final AddCreditsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final View estimatedCallsView = this.activity.findViewById(R.id.estimatedCalls);
        // A view absent from the current layout is skipped; GONE also frees the space the view
        // took.
        if (estimatedCallsView != null) {
            estimatedCallsView.setVisibility(View.GONE);
        }
        final View estimatedMinsView = this.activity.findViewById(R.id.estimatedMinutes);
        if (estimatedMinsView != null) {
            estimatedMinsView.setVisibility(View.GONE);
        }
    }
}
