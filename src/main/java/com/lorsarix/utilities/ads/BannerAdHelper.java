package com.lorsarix.utilities.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.admarvel.android.ads.AdMarvelView;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.utilities.DeviceUtils;

import java.util.Timer;

//encapsulates loading and displaying ads
public final class BannerAdHelper
{
   private static boolean sAdsEnabled = true;
   int amazonViewId;
   int marvelViewId;
   boolean paused;

   private int admobViewId;
   private Timer timer;
   private final int refreshIntervalMs = 60000; // 1 minute
   AdView admobView = null;
   Activity activity = null;
   private static final Object sLock = new Object();

   AmazonBannerListener amazonListener = new AmazonBannerListener(this);
   MarvelBannerListener marvelListener = new MarvelBannerListener(this);
   AdLayout amazonLayout = null;
   Runnable refreshTask = new RefreshRunnable(this);

   public BannerAdHelper(Activity context, int amazonId, int admobId, int marvelId)
   {
      //if this class can be loaded, ads are not displayed or loaded
      try
      {
         Class.forName("");
         BannerAdHelper.sAdsEnabled = false;
         return;
      }
      catch(Throwable t)
      {
         BannerAdHelper.sAdsEnabled = true;
      }

      //check SharedPreferences to see what the status of the ad is
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);  
      boolean ads = preferences.getBoolean("showAds", sAdsEnabled);
      if(ads == false)
      {
         BannerAdHelper.sAdsEnabled = ads;
         return;
      }

      activity = context;
      amazonViewId = amazonId;
      admobViewId = admobId;
      marvelViewId = marvelId;

      try
      {
         AdRegistration.setAppKey(""); //sets the Amazon app key
      }
      catch (Exception e)
      {
         new StringBuilder(128).append("AdHelper - Exception thrown: " + e.toString());
      }

      //check if google play services is available and choose the ads upon that
      boolean playServices = DeviceUtils.isPlayServicesAvailable(activity);
      if(playServices)
      {
         admobView = (AdView)activity.findViewById(admobViewId); //will find AdMob Ad.
         if(admobView != null)
         {
            admobView.setAdListener(new AdMobBannerListener(this)); //sets admob listener
         AdRequest adRequest = new AdRequest.Builder().addTestDevice("").addTestDevice("TEST_EMULATOR").build();
         
         com.facebook.ads.AdSettings.addTestDevice("");
         admobView.loadAd(adRequest); //instructs admob ad to load ad
         trackEvent("" ,"Banner", "Request");
         }
      }
      else
      {
         activity.findViewById(admobViewId).setVisibility(View.GONE);
         timer = new Timer();
         //load ads right away and then every 60 seconds
         timer.schedule(new BannerRefreshTask(this), 0, refreshIntervalMs);
      }
   }

   public final void onResume()
   {
      if(sAdsEnabled == false) return;

      boolean playServices = DeviceUtils.isPlayServicesAvailable(activity);
      if(playServices == false)
      {
         //if google play services is not available, admarvel ad is used
         AdMarvelView marvelView = null;
         //look in xml layout file to see if a MarvelView has been included for displaying admarvel ads
         try
         {
            marvelView = (AdMarvelView)activity.findViewById(marvelViewId); //finds Marvel ad in layout
            if(marvelView != null)
            {
               marvelView.resume(activity); //marvel ad is resumed/started
            }
            paused = false;
         }
         catch (Exception e)
         {
            new StringBuilder(256).append("onResume: " + e.getStackTrace().toString());
         }
      }
      else
      {
         if(admobView != null)
         {
            admobView.resume();
         }
      }
   }

   public final void onDestroy()
   {
      if(sAdsEnabled == false) return;

      //if google play services is available, AdMob ads are used
      if(DeviceUtils.isPlayServicesAvailable(activity))
      {
         if(admobView != null)
         {
            admobView.destroy();
         }
      }
      else
      {
         AdMarvelView marvelView = null;
         marvelView = (AdMarvelView)activity.findViewById(marvelViewId); //finds Marvel ad in layout
         //if a MarvelView has been declared in xml file, destroy ad
         if(marvelView != null)
         {
            marvelView.destroy();
         }

         if (timer != null)
         {
            //stop and clear our timer
            timer.cancel();
            timer.purge();
            timer = null;
         }
      }

      if (amazonLayout != null)
      {
         amazonLayout.destroy();
      }
   }

   public final void loadAmazonBanner()
   {
      if(sAdsEnabled == false) return;

      if (amazonLayout != null)
      {
         AdTargetingOptions options = new AdTargetingOptions();
         amazonLayout.loadAd(options);
         trackEvent("Amazon", "Banner", "Request");
      }
   }
   
   public static void trackEvent(String campaign, String adType, String params)
   {
       if(LorsaRixService.tracker != null)
       {
           LorsaRixService.tracker.setScreenName("Ad Activity");
           LorsaRixService.tracker.send(new HitBuilders.EventBuilder().setCategory(campaign).setAction(adType).setLabel(params).setValue(1L).build());
       }
   }

   public final void onPause()
   {
      if(sAdsEnabled == false) return;

      if(DeviceUtils.isPlayServicesAvailable(activity) == false)
      {
         AdMarvelView marvelView = null;

         try
         {
            marvelView = (AdMarvelView)activity.findViewById(marvelViewId); //finds Marvel ad in layout
            if(marvelView != null)
            {
               marvelView.pause(activity); //marvel ad is paused
            }
            paused = true;
         }
         catch (Exception e)
         {
            new StringBuilder("onPause: ").append(e.getStackTrace().toString());
         }
      }
      else
      {
         if(admobView != null)
         {
            admobView.pause();
         }
      }
   }
}
