/*
 * Handles Amazon interstitial events for an InterstitialAdHelper. A load marks the ad ready for
 * show(), a dismissal tells the callback that the ad was shown, and a failure clears the ready
 * flag and falls back to an AdMarvel request.
 */
package com.lorsarix.utilities.ads;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;

final class AmazonInterstitialListener extends DefaultAdListener
{
   final InterstitialAdHelper helper;
   
   AmazonInterstitialListener(final InterstitialAdHelper parent)
   {
      helper = parent;
   }
   
   @Override
   public void onAdLoaded(final Ad ad, final AdProperties adProperties)
   {
      // showAmazonAd reads and clears amazonReady under this same lock, so the flag cannot change
      // in the middle of a show.
      synchronized(InterstitialAdHelper.sLock)
      {
         //ad has finished loading, ready to display
         helper.amazonReady = true;
      }
      InterstitialAdHelper.trackEvent("Amazon","Interstitial","Loaded"); /* Amazon said ad was loaded, log event */
   }
   
   @Override
   public void onAdDismissed(final Ad ad)
   {
       if(helper.callback != null)
       {
          helper.callback.onClosed(true);
       }
   }

   @Override
   public void onAdFailedToLoad(final Ad ad, final AdError error)
   {
      try
      {
          new StringBuilder(64).append("amazonListener onAdFailedToLoad: ").append(error.getMessage());
          InterstitialAdHelper.trackEvent("Amazon","Interstitial","Fail"); 
          synchronized(InterstitialAdHelper.sLock)
          {
             // Cleared so that show() skips the failed Amazon ad and moves on to the AdMarvel
             // fallback.
             helper.amazonReady = false;
          }
          //try loading admarvel ad
          helper.loadMarvelAd();
      }
      catch(Throwable t)
      {
         //ignore
      }      
   }
}
