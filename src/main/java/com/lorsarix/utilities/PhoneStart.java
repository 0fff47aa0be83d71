/*
 * Receives boot, alarm and scheduled start/stop broadcasts, and decides whether to start
 * LorsaRixService or exit through ActivityTracker. Timed operation uses daily repeating RTC_WAKEUP
 * alarms that scheduleTimedStart registers against this same receiver, each identified by its
 * action. scheduleAlarms cancels all four. The preferences autostart, usetime, starttime, stoptime
 * and noweekend steer the choice.
 */
package com.lorsarix.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorsarix.R;
import com.lorsarix.service.LorsaRixService;

import java.util.Calendar;
import java.util.Date;

public class PhoneStart extends BroadcastReceiver {

	Context context = null;
	Intent serviceIntent = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if (action == null)
			return;
		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		this.context = context;
		
		// alarm is true for the daily start broadcast registered when weekends are skipped; it
		// re-enters the timed scheduling below.
		boolean alarm = action.equals(context.getString(R.string.action_alarm_action));
		
		if (action.equals(Intent.ACTION_BOOT_COMPLETED) || alarm) {
			
			boolean autoStart = prefs.getBoolean("autostart", false);
			
			boolean useTime = prefs.getBoolean("usetime", false);
			// With timed operation on, autostart is ignored: the alarms are re-registered and the
			// service starts only if now falls inside the window.
			if (useTime) {
				String startTime = prefs.getString("starttime", null);
				String stopTime = prefs.getString("stoptime", null);
				boolean weekends = prefs.getBoolean("noweekend", false);
				boolean result = scheduleTimedStart(context, startTime, stopTime, weekends);
				
				if (result)
					startVoipService();
				
				return;
			}
			
			// Without a timetable the service is auto-started on boot only, never from the alarm
			// action.
			if (!alarm && autoStart)
				startVoipService();
			
			return;
		}
		
		if (action.equals(context.getString(R.string.stop_action))) {
			int ndow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			// The daily 00:01 check ends the service only on Saturdays, so a weekend pause begins
			// as Saturday starts.
			if (ndow == Calendar.SATURDAY) {
				context.getString(R.string.log_tag);
				ActivityTracker.getInstance().exit(this.context);
				return;
			}
			return;
		}
		
		if (action.equals(context.getString(R.string.action_start))) {
			context.getString(R.string.log_tag);
			startVoipService();
			return;
		}
		
		if (action.equals(context.getString(R.string.action_stop))) {
			context.getString(R.string.log_tag);
			ActivityTracker.getInstance().exit(this.context);
			return;
		}
	}
	
	public static void scheduleAlarms(Context context) {
		context.getString(R.string.log_tag);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent startIntent = new Intent(context, PhoneStart.class);
		startIntent.setAction(context.getString(R.string.action_start));
		Intent rebootIntent = new Intent(context, PhoneStart.class);
		rebootIntent.setAction(context.getString(R.string.action_alarm_action));
		Intent stopIntent = new Intent(context, PhoneStart.class);
		stopIntent.setAction(context.getString(R.string.stop_action));
		Intent exitIntent = new Intent(context, PhoneStart.class);
		exitIntent.setAction(context.getString(R.string.action_stop));

		PendingIntent startServicePendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		PendingIntent rebootServicePendingIntent = PendingIntent.getBroadcast(context, 0, rebootIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		PendingIntent stopServicePendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		PendingIntent closeServicePendingIntent = PendingIntent.getBroadcast(context, 0, exitIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// These intents match the ones registered in scheduleTimedStart by component and action,
		// so the cancels remove the start, alarm, stop and stop-check alarms.
		alarmMgr.cancel(startServicePendingIntent);
		alarmMgr.cancel(rebootServicePendingIntent);
		alarmMgr.cancel(closeServicePendingIntent);
		alarmMgr.cancel(stopServicePendingIntent);
	}
	
	// Sets the daily start/stop alarms; returns true if the service should be started right away.
	public static boolean scheduleTimedStart(Context context, String start, String stop, boolean weekends) {
		
		boolean startNow = false;
		
		try {
			context.getString(R.string.log_tag);		
			
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Date now = new Date();
			
			Date startDate = new Date();
			Date stopDate = new Date();
			boolean hasStart = false;
			boolean hasStop = false;
			boolean isWeekend = false;
			
			// The stop check is anchored at 00:01 today and repeats daily.
			if (weekends) {
				int ndow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
				isWeekend = ndow == Calendar.SATURDAY || ndow == Calendar.SUNDAY;
				
				Date checkDate = new Date();
				checkDate.setHours(0);
				checkDate.setMinutes(1);
				checkDate.setSeconds(0);
				Intent intent = new Intent(context, PhoneStart.class); 
				intent.setAction(context.getString(R.string.stop_action));
				PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				
				context.getString(R.string.log_tag);
				new StringBuilder("check stop set to ").append(checkDate);
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, checkDate.getTime(), AlarmManager.INTERVAL_DAY, pintent);
			}
			
			if (start != null) {
				int startHour = parseHour(start);
				int startMin = parseMinute(start);
				
				// If either part fails to parse, the time stays unset and no alarm is registered
				// for it.
				if (!(startHour == -1 || startMin == -1)) {
					startDate.setHours(startHour);
					startDate.setMinutes(startMin);
					startDate.setSeconds(0);
					hasStart = true;
				}
			}
			
			if (stop != null) {
				int stopHour = parseHour(stop);
				int stopMin = parseMinute(stop);
				
				if (!(stopHour == -1 || stopMin == -1)) {
					stopDate.setHours(stopHour);
					stopDate.setMinutes(stopMin);
					stopDate.setSeconds(0);
					hasStop = true;
				}
			}
			
			if (hasStart) {
				
				context.getString(R.string.log_tag);
				
				// A start time that has already passed today means the window may be open now.
				// Example: start 08:00 and stop 17:00 at 12:00 on a weekday gives true; at 18:00
				// stop is not after now, so the result is false. When start is later than stop, as
				// with 22:00 to 06:00, the window crosses midnight and startNow stays true.
				if (startDate.before(now)) {
					startNow = true;
					if (hasStop) {
						
						if (!startDate.after(stopDate)) {
							if (!stopDate.after(now)) {
								startNow = false;
							} else if (weekends && isWeekend) {
								startNow = false;
							}
						}
					}
					
					// Pushes the first start alarm a day ahead, since today's start has already
					// passed.
					startDate.setTime(startDate.getTime()+ AlarmManager.INTERVAL_DAY);
				}
				
				Intent intent = new Intent(context, PhoneStart.class);
				
				// With weekend skipping, the start alarm sends the alarm action, so onReceive
				// reruns this scheduling and its weekend check instead of starting directly.
				if (!weekends) {
					intent.setAction(context.getString(R.string.action_start));
				} else {
					intent.setAction(context.getString(R.string.action_alarm_action));
				}
				
				PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				
				context.getString(R.string.log_tag);
				new StringBuilder("set start to ").append(startDate);
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, startDate.getTime(), AlarmManager.INTERVAL_DAY, pintent);
			}
			
			if (hasStop) {
				context.getString(R.string.log_tag);	
				// A stop time that has already passed today first fires tomorrow, so the 18:00
				// case above gets its first stop at 17:00 the next day.
				if (stopDate.before(now))
					stopDate.setTime(stopDate.getTime()+ AlarmManager.INTERVAL_DAY);
				
				Intent intent = new Intent(context, PhoneStart.class);
				intent.setAction(context.getString(R.string.action_stop));
				PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				context.getString(R.string.log_tag);
				new StringBuilder("set stop to ").append(stopDate);
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, stopDate.getTime(), AlarmManager.INTERVAL_DAY, pintent);
			}
		} catch (Throwable err) {
			context.getString(R.string.log_tag);
		}
		
		return startNow;
	}
	
	private void startVoipService() {
		// serviceIntent and context are set on this receiver before it is handed to
		// ServiceStartThread.
		serviceIntent = new Intent(context, LorsaRixService.class);
		ServiceStartThread startThread = new ServiceStartThread(this);
		startThread.start();
	}
	
	private static int parseHour(String time) {
		// Accepts H:M forms such as "8:30" or "08:05"; "08:30" yields hour 8, and anything else,
		// including null, yields -1.
		if (time == null || !time.matches("[0-2]*[0-9]:[0-5]*[0-9]"))
			return -1;
		return Integer.valueOf(time.split(":")[0]);
	}
	private static int parseMinute(String time) {
		if (time == null || !time.matches("[0-2]*[0-9]:[0-5]*[0-9]"))
			return -1;
		return Integer.valueOf(time.split(":")[1]);
	}
}
