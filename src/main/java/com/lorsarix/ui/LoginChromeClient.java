/*
 * WebChromeClient subclass with no overrides; it only keeps the LoginWebActivity it was built with
 * in a field.
 */
package com.lorsarix.ui;

import android.webkit.WebChromeClient;

/**
 * LoginWebActivity's chrome client (JavaScript dialogs and progress use the platform's handling).
 */
final class LoginChromeClient extends WebChromeClient {
    final LoginWebActivity activity;

    LoginChromeClient(LoginWebActivity activity) {
        this.activity = activity;
    }
}
