/*
 * Handles AdMarvel banner events for a BannerAdHelper, which AmazonBannerListener installs as its
 * fallback after an Amazon banner fails. A received ad hides the Amazon layout, then shows and
 * focuses the AdMarvel view. A failure hides the AdMarvel view and logs the event. The click,
 * close, expand and request callbacks do nothing. Both active callbacks swallow any Throwable.
 */
package com.lorsarix.utilities.ads;

import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelView.AdMarvelViewListener;

final class MarvelBannerListener implements AdMarvelViewListener
{
	final BannerAdHelper helper;
	
	MarvelBannerListener(final BannerAdHelper parent)
	{
		helper = parent;
	}

	@Override
	public final void onClickAd(final AdMarvelView view, final String adUrl)
	{
	}

	@Override
	public final void onClose()
	{
	}

	@Override
	public final void onExpand()
	{
	}

	@Override
	public final void onFailedToReceiveAd(final AdMarvelView view,
			final int errorCode, final AdMarvelUtils.ErrorReason errorReason)
	{
	    try
	    {
	       //reason for why ad failed to load
          if ("Opera - onFailedToReceiveAd; errorCode: " + errorCode + " errorReason: " + errorReason != null)
          {
             errorReason.toString();
          }

          // The view is looked up by id on each call rather than held, so a layout without it
          // makes this step a no-op.
          AdMarvelView marvelView = (AdMarvelView)helper.activity.findViewById(helper.marvelViewId);
          if (marvelView != null)
          {
             //removing view from screen
             marvelView.setVisibility(View.GONE);
          }
          BannerAdHelper.trackEvent("Opera","Banner","Fail");
	    }
	    catch(Throwable t)
	    {
	        //ignore
	    }
	}

	@Override
	public final void onReceiveAd(final AdMarvelView view)
	{
	    try 
	    {
	        AdMarvelView marvelView = null;
	        //ad has been received and can now be viewed
	        if(helper.amazonLayout != null)
	        {
	           // Hidden so that only the AdMarvel banner occupies the ad slot.
	           helper.amazonLayout.setVisibility(View.GONE);
	        }
	        marvelView = (AdMarvelView)helper.activity.findViewById(helper.marvelViewId);
	        if(marvelView != null)
	        {
	           //showing view on screen
	           marvelView.setVisibility(View.VISIBLE);
	           marvelView.focus();
	        }
			BannerAdHelper.trackEvent("Opera","Banner","Display");
	    } 
	    catch (Throwable t) 
	    {
	        //ignore
	    }
	}

	@Override
	public final void onRequestAd(AdMarvelView view)
	{
		
	}

}
