/*
 * Holds the state of the AdMarvel interstitial for an InterstitialAdHelper.
 * onReceiveInterstitialAd stores the publisher id, ad and network. showInterstitial, called from
 * the helper's show(), displays the stored ad through the helper's marvelInterstitial and clears
 * the id so the same ad is not shown twice. The launched ad activities are remembered so
 * onCloseInterstitialAd can finish them before telling the callback the ad was shown.
 */
package com.lorsarix.utilities.ads;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds.AdMarvelInterstitialAdListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;

final class MarvelInterstitialListener implements AdMarvelInterstitialAdListener
{
   final InterstitialAdHelper helper;

   /**
    * showInterstitial needs publisherId, network and ad to be non-null. Only publisherId is
    * cleared after a display, which is enough to block a repeat until the next ad arrives.
    */
   private String publisherId;
   private AdMarvelUtils.SDKAdNetwork network;
   private AdMarvelAd ad;
   private AdMarvelVideoActivity videoActivity;
   private AdMarvelActivity activity;
   
   MarvelInterstitialListener(final InterstitialAdHelper parent)
   {
      helper = parent;
      publisherId = null;
      network = null;
      ad = null;
      videoActivity = null;
      activity = null;
   }

   @Override
   public final void onAdMarvelVideoActivityLaunched(final AdMarvelVideoActivity activity)
   {
      videoActivity = activity;
   }

   @Override
   public final void onAdmarvelActivityLaunched(final AdMarvelActivity activity)
   {
      this.activity = activity;
   }
   
   @Override
   public final void onClickInterstitialAd(final String publisherId)
   {
   }
   
   @Override
   public final void onCloseInterstitialAd()
   {
      // Each ad screen is finished and its reference dropped, so a later close does not finish it
      // again.
      if(activity != null)
      {
         activity.finish();
         activity = null;
      }
      if(videoActivity != null)
      {
         videoActivity.finish();
         videoActivity = null;
      }
      if(helper.callback != null)
      {
         helper.callback.onClosed(true);
      }
   }

   @Override
   public final void onFailedToReceiveInterstitialAd(final AdMarvelUtils.SDKAdNetwork sdkAdNetwork,
         final String publisherId, final int errorCode, final AdMarvelUtils.ErrorReason errorReason)
   {
      new StringBuilder(64).append("AdMarvel onFailedToReceiveInterstitialAd; errorCode: ").append(errorCode + " errorReason: " + errorReason.toString());
      // A failure is only logged. No stored fields are cleared, so an ad received earlier can
      // still be shown.
      InterstitialAdHelper.trackEvent("Opera","Interstitial","Fail");
   }

   @Override
   public final void onInterstitialDisplayed()
   {
   }

   @Override
   public final void onReceiveInterstitialAd(final AdMarvelUtils.SDKAdNetwork sdkAdNetwork,
         final String publisherId, final AdMarvelAd adMarvelAd)
   {
      new StringBuilder(256).append("AdMarvel onReceiveInterstitialAd: publisherId=")
            .append(publisherId).append(" adMarvelAd=").append(adMarvelAd).append(" sdkAdNetwork=").append(sdkAdNetwork);
      this.publisherId = publisherId;
      ad = adMarvelAd;
      network = sdkAdNetwork;
      InterstitialAdHelper.trackEvent("Opera","Interstitial","Loaded");
      
   }

   @Override
   public final void onRequestInterstitialAd()
   {
      
   }

   public final boolean showInterstitial()
   {
      try
      {
         //show ad
         if(this.publisherId == null || ad == null || network == null)
         {
            // Returning false lets show() report that no network could display an ad.
            return false;
         }
         final String id = publisherId;
         // The id is cleared before the display call, so the ad counts as used even if
         // displayInterstitial throws.
         publisherId = null;
         helper.marvelInterstitial.displayInterstitial(helper.activity, network, id, ad); //displays ad
         return true;
      }
      catch(Throwable t)
      {
         //ignore
         return false;
      }
   }
}
