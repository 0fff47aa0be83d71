package com.lorsarix.utilities.ads;

import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.lorsarix.R;

import java.util.HashMap;

final class AmazonBannerListener extends DefaultAdListener
{
   final BannerAdHelper helper;

   AmazonBannerListener(final BannerAdHelper parent)
   {
      helper = parent;
   }

   /*
    * Banner has been loaded
    */
   @Override
   public void onAdLoaded(final Ad ad, final AdProperties adProperties)
   {
      if (helper.amazonLayout != null)
      {
         new StringBuilder(64).append("amazonListener onAdLoaded: banner ad loaded: size=" + helper.amazonLayout.getAdSize());
         helper.amazonLayout.setVisibility(View.VISIBLE);
         //show AmazonView
         AdMarvelView marvelView = (AdMarvelView)helper.activity.findViewById(helper.marvelViewId);
         if(marvelView != null)
         {
            marvelView.setVisibility(View.GONE);
         }
         BannerAdHelper.trackEvent("Amazon", "Banner", "Display");
      }
   }
   
   @Override
   public void onAdDismissed(final Ad ad)
   {
      //nothing to do when the banner ad is dismissed
   }
   
   @Override
   public void onAdFailedToLoad(final Ad ad, final AdError error)
   {
      try
      {
          //some error has happened, log description and load admarvel/opera ad
          new StringBuilder(64).append("amazonListener onAdFailedToLoad: " + error.getMessage());
          BannerAdHelper.trackEvent("Amazon", "Banner", "Fail");
          
          AdMarvelView marvelView = null;
          try
          {
             //find Marvel view in layout
             marvelView = (AdMarvelView)helper.activity.findViewById(helper.marvelViewId); 
             marvelView.setEnableClickRedirect(true); //click on ad redirects people to ad url
             marvelView.setDisableAnimation(true); //disables ad animation
             marvelView.setListener(helper.marvelListener); //set listener for Marvel ad
             marvelView.setEnableAutoScaling(true); //enables auto scaling
             AdMarvelUtils.enableLogging(false); //disable logging for ad
             marvelView.requestNewAd(new HashMap(), helper.activity.getResources().getString(R.string.admarvel_partner_id),
                   helper.activity.getResources().getString(R.string.admarvel_banner_site_id), helper.activity);
             BannerAdHelper.trackEvent("Opera","Banner","Request");
          }
          catch (Exception e)
          {
             e.getStackTrace().toString();
          }
      }
      catch(Throwable t)
      {
         //ignore
      }
      
   }
}
