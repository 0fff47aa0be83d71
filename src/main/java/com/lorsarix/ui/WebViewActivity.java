/*
 * Shows a web page in a WebView, taking an optional action bar title and a URL from the launching
 * intent's title and url extras. The WebView has JavaScript and DOM storage enabled, password
 * saving disabled, and a touch listener created with this activity. An inner WebViewClient shows
 * the progress bar while a page loads, hides it when loading ends or fails, and keeps link
 * navigation inside the WebView.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorsarix.R;

/**
 * WebView Activity
 */
public class WebViewActivity extends BaseAppCompatActivity {

    private WebView webView;

    /**
     * Package-visible and read by the inner client's callbacks to show and hide loading progress.
     */
    ProgressBar progressBar = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        // Made visible straight away so progress shows before the first onPageStarted arrives.
        progressBar.setVisibility(View.VISIBLE);

        //Read Views
        webView = (WebView)findViewById(R.id.webview);
        // The settings and listeners are applied only when the layout contains the WebView.
        if (webView != null) {
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Installing a client keeps link navigation inside this WebView instead of passing it
            // to another app.
            webView.setWebViewClient(new WebViewClientHandler());
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setOnTouchListener(new FocusOnTouchListener(this));
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String title = bundle.getString("title");
                // An empty title counts as missing and leaves the default action bar title.
                if (title != null && !title.equalsIgnoreCase("")) {
                    ActionBar a = getSupportActionBar();
                    if (a != null) {
                        a.setTitle(title);
                    }
                }
                String url = bundle.getString("url");
                // Only a non-empty URL is loaded; without one no page starts and the progress bar
                // stays visible.
                if (url != null && !url.equalsIgnoreCase("")) {
                    webView.loadUrl(url);
                }
            }
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    //WebView Client Class
    private class WebViewClientHandler extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A NullPointerException from the progress bar is caught and ignored so the callback
            // cannot end the activity.
            try {
                progressBar.setVisibility(View.VISIBLE);
            } catch (NullPointerException ignore) {
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) { //Hide Bar when page has loaded
            try {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            } catch (NullPointerException ignore) {
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This overload is the older error callback that reports an error code, description
            // and failing URL.
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            } catch (NullPointerException ignore) {
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // returning false lets the WebView load the link itself, once
            return false;
        }
    }
}
