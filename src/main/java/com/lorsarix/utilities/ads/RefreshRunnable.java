/*
 * Runs on the UI thread at each timer tick and, unless the banner is paused, requests a new Amazon
 * banner. It binds the Amazon layout and listener on the first run and swallows any error.
 */
package com.lorsarix.utilities.ads;

import com.amazon.device.ads.AdLayout;

final class RefreshRunnable implements Runnable
{
	final BannerAdHelper helper;
	
	RefreshRunnable(final BannerAdHelper parent)
	{		
		helper = parent;
	}
	
	@Override
	public final void run()
	{
		if (helper.paused == false)
      {
         try
         {
            if (helper.amazonLayout == null)
            {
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
}
