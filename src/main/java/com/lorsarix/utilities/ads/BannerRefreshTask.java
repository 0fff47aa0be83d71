/*
 * Timer task that hands the helper's refresh runnable to the activity's UI thread, because Timer
 * runs its tasks on a background thread.
 */
package com.lorsarix.utilities.ads;

import java.util.TimerTask;

final class BannerRefreshTask extends TimerTask
{
   final BannerAdHelper helper;
   
   BannerRefreshTask(final BannerAdHelper helperInstance)
   {
      super();
      
      this.helper = helperInstance;
   }
   
   @Override
   public final void run()
   {
      helper.activity.runOnUiThread(helper.refreshTask);
   }
}
