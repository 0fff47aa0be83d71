/*
 * Runnable that calls SplashActivity.attemptSignIn; its timing comes from whoever posts it.
 */
package com.lorsarix.ui;

/**
 * Runs the splash screen's sign-in attempt once the splash delay has passed.
 */
final class SplashDelayTask implements Runnable {
    final SplashActivity activity;

    SplashDelayTask(SplashActivity owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        activity.attemptSignIn();
    }
}
