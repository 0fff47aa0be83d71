/*
 * Bridges AdMob custom-event interstitial requests to an Amazon InterstitialAd.
 * requestInterstitialAd keeps the mediation listener, attaches an AmazonInterstitialAdListener
 * built around this object, starts loading and records a request event. showInterstitial shows the
 * ad only while showPending is true and records a display event when showAd reports success. The
 * request context is cast to Activity, so it must be one.
 */
package com.lorsarix.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.lorsarix.utilities.ads.InterstitialAdHelper;

public class AmazonCustomEventInterstitial implements CustomEventInterstitial {
	  private InterstitialAd interstitialAd = null;

	  private AmazonInterstitialAdListener interstitialListener = null;
	  boolean showPending = false;
	  
	  CustomEventInterstitialListener mediationListener = null;

	  @Override
	  public void requestInterstitialAd(Context context,CustomEventInterstitialListener listener, 	String serverLabel,MediationAdRequest mediationAdRequest,Bundle extras) {
	    mediationListener = listener;

	    interstitialListener = new AmazonInterstitialAdListener(this);

	    interstitialAd = new InterstitialAd((Activity)context);
	    interstitialAd.setListener(interstitialListener);
	    interstitialAd.loadAd();
	    
	    InterstitialAdHelper.trackEvent("Amazon-CE", "Interstitial", "Request");
	  }

	  @Override
	  public void showInterstitial(){
		  // The flag is cleared before showAd runs, so a second call without showPending being set
		  // again does nothing.
		  if (showPending) {
			  showPending = false;
			  boolean success = interstitialAd.showAd();
			  
			  if (success) {
				  InterstitialAdHelper.trackEvent("Amazon-CE", "Interstitial", "Display");
			  }
		  }
	  
	  }

	  @Override
	  public void onDestroy() {
	  }

	  @Override
	  public void onPause() {
	  }

	  @Override
	  public void onResume() {
	  }

}
