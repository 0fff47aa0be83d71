package com.lorsarix.utilities.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.R;

//encapsulates loading and displaying of interstitial ads
public final class InterstitialAdHelper
{
   private static boolean sAdsEnabled = true;
   static final Object sLock = new Object();

   Activity activity = null;
   InterstitialCallback callback = null;
   InterstitialAd amazonAd = null;
   AdMarvelInterstitialAds marvelInterstitial;
   boolean amazonReady = false;

   private com.google.android.gms.ads.InterstitialAd admobInterstitial = null;
   private AmazonInterstitialListener amazonListener = new AmazonInterstitialListener(this);
   private MarvelInterstitialListener marvelListener = new MarvelInterstitialListener(this);
   private int callCount = 2;
   private int maxCallCount = 4;

   public InterstitialAdHelper(Activity context)
   {
      activity = context;

      //if this class can be loaded, ads are not displayed or loaded
      try
      {
         Class.forName("");
         InterstitialAdHelper.sAdsEnabled = false;
         return;
      }
      catch(Throwable t)
      {
         InterstitialAdHelper.sAdsEnabled = true;
      }

      //checks SharedPreferences to see if interstitialAd is still enabled
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      boolean ads = preferences.getBoolean("showAds", sAdsEnabled);
      if(ads == false)
      {
         InterstitialAdHelper.sAdsEnabled = ads;
         return;
      }

      try
      {
         AdRegistration.setAppKey(""); //sets the Amazon app key
      }
      catch (Exception e)
      {
         new StringBuilder(128).append("InterstitialHelper - Exception thrown: " + e.toString());
      }

      //sets AmazonInterstitalAd object to variable
      amazonAd = new InterstitialAd(context);     
      amazonAd.setListener(amazonListener);

      //checks if play services is available, then creates AdMob Ad accordingly
      if(DeviceUtils.isPlayServicesAvailable(activity) == true)
      {
         //creates Admob ad and sets its listener
         admobInterstitial = new com.google.android.gms.ads.InterstitialAd(context); 
         admobInterstitial.setAdUnitId(""); //set ad Unit Id
         admobInterstitial.setAdListener(new AdMobInterstitialListener(this));
      }
   }
   
   public static boolean isEnabled()
   {
       return sAdsEnabled; 
   }
   
   public final int getCallCount()
   {
      activity.getString(R.string.interstitial_call_limit);
      new StringBuilder(64).append("calculated mCalls is = ").append(callCount);
      return callCount;
   } //end function getCallCount

   /*
    * load new interstitial ad
    * if AdMob services not loaded, then attempts to load Amazon ad
    * if Amazon service error occurs, then attempts to load admarvel ad
    */

   public final void requestAd(InterstitialCallback callback)
   {
      this.callback = callback;

      if(sAdsEnabled == false) return;

      if(admobInterstitial != null)
      {
         AdRequest adRequest = null;

         try
         {
            adRequest = new AdRequest.Builder().build();
            admobInterstitial.loadAd(adRequest); //instructs admob ad to load ad
            trackEvent("","Interstitial","Request");
         }
         catch(Exception e)
         {
            //ignore
         }
      }
      else if (amazonAd != null)
      {
         loadAmazonAd();
      }
      else
      {
         loadMarvelAd();
      }
   }

   public final void show()
   {
      if(sAdsEnabled == false) 
      {
         if(callback != null)
         {
            callback.onClosed(true);
         }
         return;
      }

      synchronized(sLock)
      {
         boolean ret = false;

         if (admobInterstitial != null && admobInterstitial.isLoaded())
         {
            ret = true;
            admobInterstitial.show();
            trackEvent("","Interstitial","Display");
         }

         //if AdMob failed to display ad, then check if Amazon Interstitial is ready to be displayed
         if(ret == false && showAmazonAd() == false)
         {
            //if Amazon failed to display ad, or had some error in doing so, then check if admarvel ads had loaded
            ret = true;
            if((marvelListener == null) || (marvelListener.showInterstitial() == false))
            {
               ret = false;
            }
            else
            {
               trackEvent("Opera","Interstitial","Display"); /* Opera ad network that ad was displayed */
            }
            if(ret == false)
            {
               //if all three ads, AdMob, Amazon, and Admarvel, have failed to display, then notify listener to let it know ads all failed
               if(callback != null)
               {
                  callback.onClosed(false);
               }
               /* All three ad networks failed to display ad at this point, thus log these events */
               trackEvent("Ad All","Interstitial","Fail All");
            }
         }
      }
   }

   /*
    * displays Amazon interstitial ad, if possible
    */
   private boolean showAmazonAd()
   {
      synchronized(sLock)
      {
         if (amazonReady)
         {
            boolean ret;

            amazonReady = false;
            ret = amazonAd.showAd();
            if (ret)
            {
               trackEvent("Amazon","Interstitial","Display"); 
               return true;
            }
         }
         return false;
      }
   }

   /*
    * loads Amazon interstitial ad
    */
   final void loadAmazonAd()
   {
      amazonAd.loadAd(); //begin loading ad
      trackEvent("Amazon","Interstitial","Request");
   }

   /*
    * loads Admarvel interstitial ad
    */
   final void loadMarvelAd()
   {
      try
      {
         marvelInterstitial = new AdMarvelInterstitialAds(activity, 0, 7499117, 0xff00, 0);
         AdMarvelInterstitialAds.setListener(marvelListener); //set listener for callbacks
         AdMarvelInterstitialAds.setEnableClickRedirect(true);
         marvelInterstitial.requestNewInterstitialAd(activity, null,
               activity.getResources().getString(R.string.admarvel_partner_id),
               activity.getResources().getString(R.string.admarvel_interstitial_site_id)); //request new interstitial ad
         trackEvent("Opera","Interstitial","Request");
      }
      catch(Exception e)
      {
         e.getStackTrace().toString();
      }
   }
   
   public static void trackEvent(String campaign, String adType, String params)
   {
       if(LorsaRixService.tracker != null)
       {
           LorsaRixService.tracker.setScreenName("Interstitial Activity");
           LorsaRixService.tracker.send(new HitBuilders.EventBuilder().setCategory(campaign).setAction(adType).setLabel(params).setValue(1L).build());
       }
   }

} //end InterstitialAdHelper class
