/*
 * WebViewClient that, on each finished page load, dismisses LoginWebActivity's shared static
 * progress dialog.
 */
package com.lorsarix.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * LoginWebActivity's page client: closes the "Loading..." dialog once the page has loaded.
 */
final class LoginWebViewClient extends WebViewClient {
    final LoginWebActivity activity;
    final String url;

    LoginWebViewClient(LoginWebActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (LoginWebActivity.progressDialog != null) {
            LoginWebActivity.progressDialog.dismiss();
            // Cleared so the next onPageFinished finds null and does nothing until a new dialog is
            // stored.
            LoginWebActivity.progressDialog = null;
        }
    }
}
