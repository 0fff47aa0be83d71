/*
 * Watches the payment page shown in the purchase activity's WebView. Navigating to the success URL
 * passes 10 to CreditManager.fetchCredits and closes the activity, while navigating to the cancel
 * URL shows a toast and closes it. SSL errors are cancelled unless the failing certificate matches
 * the app's raw certificate resource. A finished page hides the progress bar and reveals the
 * WebView.
 */
package com.lorsarix.ui;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorsarix.utilities.credits.CreditManager;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.R;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

final class PaymentWebViewClient extends WebViewClient {
	
	final PurchaseCreditsActivity activity;
	
	private String successUrl = "";
	private String cancelUrl = "";
	
	public PaymentWebViewClient(PurchaseCreditsActivity activity,String successUrl,String cancelUrl) 
	{
		this.activity = activity;
		this.successUrl = successUrl;
		this.cancelUrl = cancelUrl;
	}
	
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
           
           // Matching is on the whole URL, ignoring case; the success URL with an extra query
           // string matches neither branch. Either way the super result is returned, so the
           // WebView keeps handling the load.
           if(url != null)
           {
        	   if(url.equalsIgnoreCase(successUrl))
        	   {
        		   CreditManager.getInstance().fetchCredits(10);
            	   activity.finish();
        	   }
        	   else if(url.equalsIgnoreCase(cancelUrl))
        	   {
        		   Toast.makeText(activity, "Transaction canceled.", Toast.LENGTH_LONG).show();
        		   activity.finish();
        	   }

           }

           return super.shouldOverrideUrlLoading(view, url);
    }
		
	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) 
	{	
		try 
		{	
			// When isSdkAtLeast(9) returns true the error is cancelled at once; the certificate
			// comparison below runs only when it returns false.
			if(DeviceUtils.isSdkAtLeast(9) == true)
			{
				handler.cancel();
				return;
			}
			
			new StringBuilder("sslError: ").append(error.toString());
			
			SslCertificate sslCert = error.getCertificate();
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = activity.getResources().openRawResource(R.raw.certificate);
		
			try 
			{
				java.security.cert.Certificate ca;
				ca = cf.generateCertificate(caInput);
				
				// Both certificates are wrapped as SslCertificate so their string forms, compared
				// ignoring case, decide between proceed and cancel.
				SslCertificate sslCert2 = new SslCertificate((X509Certificate)ca);
				
				// Accept only the certificate bundled with the app.
				if(sslCert.toString().equalsIgnoreCase(sslCert2.toString()))
				{
					handler.proceed();
				}
				else
				{
					handler.cancel();
				}						
				
			} finally {
				// The raw resource stream is closed whether parsing succeeds or throws.
				caInput.close();
			}
			
		} catch (Throwable e) {
			// Any failure, such as a missing resource or a certificate that cannot be parsed,
			// cancels the request.
			handler.cancel();
		}
	}
	
	 @SuppressWarnings("deprecation")
	 @Override
     public final void onReceivedError(WebView view, int errorCode,
                     String description, String failingUrl) {
	
              super.onReceivedError(view, errorCode, description, failingUrl);
     }
	  
	  @Override
	    public final void onPageFinished(WebView view, String url) {
		 
		if(activity.progressBar != null)
		{
			// hide the loading indicator
			try {
				activity.progressBar.setVisibility(View.GONE);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		activity.getString(R.string.error_message);
		
		   // The WebView is shown under PurchaseCreditsActivity.lock, so this change runs
		   // serialised with any other code holding that lock.
		   synchronized (PurchaseCreditsActivity.lock) {

                 if (activity.webView != null) {
                 activity.webView.setVisibility(View.VISIBLE); 	
                 }

	   		 }
		
		 
	  }
	    
	 @Override
	 public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		    super.onPageStarted(view, url, favicon);
		    
		 }

}
