/*
 * Runs on every global layout pass until the activity's layoutFixed flag is set, measuring
 * call_screen_layout and giving squareView a width and height derived from that measured height,
 * then telling CallScreenActivity the square has been sized.
 */
package com.lorsarix.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.lorsarix.R;

/**
 * Listener which sizes a square view on the call screen to half the height of its container
 */
final class LayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final CallScreenActivity activity;

    LayoutSizeListener(CallScreenActivity cs) {
        activity = cs;
    }

    @Override
    public final void onGlobalLayout() {

        if (activity.layoutFixed) {
            return;
        }

        View v = activity.findViewById(R.id.call_screen_layout);
        if (v == null) {
            return;
        }

        int h = v.getHeight();
        // Before the first measure the height is zero, so the pass is skipped and a later pass
        // does the sizing.
        if (h <= 0) {
            return;
        }

        // For a layout 1200 pixels tall the square becomes 600 by 600.
        int w = h / 2;

        // The cast requires squareView to sit inside a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.squareView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = w;
        activity.squareView.setLayoutParams(layoutParams);

        CallScreenActivity.onSquareViewSized(activity);
    }
}
