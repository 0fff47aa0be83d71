/*
 * Shows the credit purchase page in a WebView, registering with ActivityTracker on create and
 * unregistering on destroy. The payment base address comes from a system property with a built-in
 * default. PaymentWebViewClient receives the success and canceled result addresses built from that
 * base. The WebView starts hidden behind a visible progress bar, and the page is loaded with the
 * stored email address.
 */
package com.lorsarix.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lorsarix.R;
import com.lorsarix.utilities.ActivityTracker;

public class PurchaseCreditsActivity extends BaseAppCompatActivity {

	WebView webView;
	private ActivityTracker activityTracker = ActivityTracker.getInstance();  
	private SharedPreferences preferences = null;
	static Object lock = new Object();
	ProgressBar progressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_credits);

		activityTracker.register(this);
		progressBar = (ProgressBar) findViewById(R.id.purchasingProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		webView = (WebView) findViewById(R.id.webviewpurchase);

		// Set up webview layout.
		WebSettings webSettings = webView.getSettings();
		// Fits the page to the screen width and allows pinch zoom.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		// setDisplayZoomControls exists only from API 11, so older devices skip it and keep pinch
		// zoom.
		if (Build.VERSION.SDK_INT >= 11) {
			webSettings.setDisplayZoomControls(false);
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Setting (a Java system property) that points the payment pages at another server.
		String paymentsBase = System.getProperty("lorsarix.payments.base", "https://payments.example/app/");
		if (webView != null) {
			webView.getSettings().setSavePassword(false);
			webView.getSettings().setJavaScriptEnabled(true);
			PaymentWebViewClient client = new PaymentWebViewClient(
					this,
					paymentsBase + "PurchaseCreditsResult?status=success",
					paymentsBase + "PurchaseCreditsResult?status=canceled");
			webView.setWebViewClient(client);
			// Hidden at start while the progress bar is shown.
			webView.setVisibility(View.GONE);
			webView.setOnTouchListener(new FocusOnTouchListener(this));
		}

		StringBuffer url = new StringBuffer(
				paymentsBase + "PurchaseCredits?email=");
		// Uri.encode escapes characters such as @ and +; with no stored address the email
		// parameter is empty.
		url.append(Uri.encode(preferences.getString("server_email_address", "")));
		url.append("&isMobile=true");
		webView.loadUrl(url.toString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityTracker.unregister(this);
	}
}
