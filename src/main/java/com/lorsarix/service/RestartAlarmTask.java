/*
 * Only when the service flags equal exactly 256, schedules a restart-action broadcast to
 * PhoneStart five seconds after now and registers the service with ActivityTracker. Any other flag
 * value makes the run a no-op.
 */
package com.lorsarix.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorsarix.R;
import com.lorsarix.ServiceState;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.PhoneStart;

import java.util.Date;
import java.util.TimerTask;

final class RestartAlarmTask extends TimerTask {
    
    RestartAlarmTask(LorsaRixService service){
         super();
         this.service = service;
    }

    final LorsaRixService service;

    public final void run() {
        if (ServiceState.getCurrentFlags() == 256){
            Context appContext = this.service;
            Intent intent = new Intent(appContext, PhoneStart.class);
            intent.setAction(this.service.getString(R.string.action_restart));
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each run, so
            // AlarmManager.set replaces a pending alarm instead of adding one.
            PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager)appContext.getSystemService(Context
                    .ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, new
                    Date().getTime() + 5000, pi);
            ActivityTracker.getInstance().register(appContext);
        }
    }
}
