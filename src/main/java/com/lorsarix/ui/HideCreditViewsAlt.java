package com.lorsarix.ui;

import android.view.View;

import com.lorsarix.R;

/**
 * Same body as HideCreditViews: hides both estimate views and must run on the UI thread.
 */
final class HideCreditViewsAlt implements Runnable {
    final AddCreditsActivity activity;

    HideCreditViewsAlt(final AddCreditsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A view missing from the layout is skipped rather than dereferenced.
        final View estimatedCallsView = this.activity.findViewById(R.id.estimatedCalls);
        if (estimatedCallsView != null) {
            estimatedCallsView.setVisibility(View.GONE);
        }
        final View estimatedMinsView = this.activity.findViewById(R.id.estimatedMinutes);
        if (estimatedMinsView != null) {
            estimatedMinsView.setVisibility(View.GONE);
        }
    }
}
