/*
 * Runnable that shows a credit balance in the add-credits screen's credits view, skipping the
 * update when that view is null.
 */
package com.lorsarix.ui;

final class SetCreditsTextRunnable implements Runnable {
    final AddCreditsActivity activity;
    final double credits;

    SetCreditsTextRunnable(final AddCreditsActivity activity, final double credits) {
        this.activity = activity;
        this.credits = credits;
    }

    @Override
    public final void run() {
        if (this.activity.creditsView != null) {
            // Concatenating a double keeps its decimal part, so 10 shows as "10.0 Credits".
            this.activity.creditsView.setText(this.credits + " Credits");
        }
    }
}
