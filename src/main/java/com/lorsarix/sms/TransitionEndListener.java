/*
 * Waits on a transition and, once it finishes, has Picasso load the activity's imagePath file into
 * its imageView, without a fade and fitted to the view's measured size.
 */
package com.lorsarix.sms;

import android.transition.Transition;

import java.io.File;

/**
 * Once the shared-element enter transition of SMSImageActivity ends, the image shown at the
 * thumbnail's size is reloaded to fill the view, and the listener removes itself.
 */
final class TransitionEndListener implements Transition.TransitionListener {
    final SMSImageActivity activity;

    TransitionEndListener(SMSImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        com.squareup.picasso.Picasso.get().load(new File(activity.imagePath)).noFade().fit().into(activity.imageView);
        // Removing itself keeps a later run of the same transition from reloading again.
        transition.removeListener(this);
    }

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
        // A cancelled transition also drops the listener but skips the reload.
        transition.removeListener(this);
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
