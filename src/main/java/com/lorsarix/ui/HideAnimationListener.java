/*
 * Hides a view when its animation ends: the animation is cleared first and the view is then set to
 * GONE so it no longer takes layout space. The start and repeat callbacks do nothing and the
 * stored activity is never read.
 */
package com.lorsarix.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {

    final Activity activity;
    final View view;

    HideAnimationListener(Activity owner, View v) {
        activity = owner;
        view = v;
    }

    //Listener for End of animation
    @Override
    public final void onAnimationEnd(Animation animation) {
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
