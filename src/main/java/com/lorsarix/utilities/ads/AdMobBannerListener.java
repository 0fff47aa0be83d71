/*
 * Reacts to AdMob banner results for a BannerAdHelper. On a load it hides the Amazon and AdMarvel
 * views so that only the AdMob view shows. On a failure it hides the AdMob view and falls back to
 * an Amazon banner. Both callbacks log through trackEvent and swallow any Throwable, so ad errors
 * do not propagate into the activity.
 */
package com.lorsarix.utilities.ads;

import android.view.View;

import com.admarvel.android.ads.AdMarvelView;
import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdListener;

final class AdMobBannerListener extends AdListener
{
   final BannerAdHelper helper;
   
   AdMobBannerListener(final BannerAdHelper parent)
   {
      super();
      
      helper = parent;
   }
   
   @Override
   public final void onAdLoaded()
   {
      try
      {
          super.onAdLoaded();
          new StringBuilder(64).append("admob onAdLoaded: size=" + helper.admobView.getAdSize());
          //make sure that only the AdMob ad is displayed in the view
          if(helper.amazonLayout != null)
          {
             helper.amazonLayout.setVisibility(View.GONE);
          }
          AdMarvelView marvelView = (AdMarvelView)helper.activity.findViewById(helper.marvelViewId);
          if(marvelView != null)
          {
             marvelView.setVisibility(View.GONE);
          }
          helper.admobView.setVisibility(View.VISIBLE);
          BannerAdHelper.trackEvent("","Banner","Display");
      }
      catch(Throwable t)
      {
          //ignore
      }
   }
   
   @Override
   public final void onAdFailedToLoad(final int errorCode)
   {
      try
      {
         BannerAdHelper.trackEvent("","Banner","Fail");
         super.onAdFailedToLoad(errorCode);
         helper.admobView.setVisibility(View.GONE);
         if(helper.amazonLayout == null)
         {
            // The layout is cached on the helper on first use, so later failures and
            // RefreshRunnable reuse it without binding the listener again.
            helper.amazonLayout = (AdLayout)helper.activity.findViewById(helper.amazonViewId);
            helper.amazonLayout.setListener(helper.amazonListener);
         }
         helper.loadAmazonBanner();
      }
      catch(Throwable t)
      {
         //ignore
      }
   }
}
