package com.lorsarix.utilities.ads;

import com.google.android.gms.ads.AdListener;

final class AdMobInterstitialListener extends AdListener
{
   final InterstitialAdHelper helper;
   
   AdMobInterstitialListener(final InterstitialAdHelper parent)
   {     
       helper = parent;
   }
   
   //ad was closed, notify callback
   @Override
   public void onAdClosed() 
   {
      if(helper.callback != null)
      {
         helper.callback.onClosed(true);
      }
   }
   
   @Override
   public void onAdFailedToLoad(final int errorCode)
   {
      InterstitialAdHelper.trackEvent("","Interstitial","Fail"); //Google said ad failed to load, log event
      if (helper.amazonAd != null)
      {
         helper.loadAmazonAd();
      }
      else
      {
         helper.loadMarvelAd();
      }
   }
   
   @Override
   public void onAdLoaded()
   {
      InterstitialAdHelper.trackEvent("","Interstitial","Loaded"); //Google said ad was loaded, log event
   }

}
