/*
 * JavaScript bridge whose login method copies the page's credentials into LoginWebActivity and
 * starts its network check and sign-in.
 */
package com.lorsarix.ui;

import android.webkit.JavascriptInterface;

/**
 * The "Registration" object of LoginWebActivity's login page: the page hands over the account it
 * signed in, and the app signs in with it.
 */
final class RegistrationJsBridge {
    final LoginWebActivity activity;

    RegistrationJsBridge(LoginWebActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void login(final String username, final String password, final String name) {
        // JavascriptInterface calls arrive off the UI thread, so the work is posted to it; the
        // fields are set first so they are in place when checkNetworkAndSignIn runs.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.username = username;
                activity.password = password;
                activity.signInName = name;
                activity.checkNetworkAndSignIn();
            }
        });
    }
}
