/*
 * Process-wide registry of live activities that mirrors each start and stop to Tapjoy and can
 * finish every activity, or every one but the caller, and shut the app down. getInstance creates
 * the single instance lazily; the activity map is guarded by the static lock, while the finish
 * calls run outside it. setService supplies the service that exit stops.
 */
package com.lorsarix.utilities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.lorsarix.ServiceState;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.xmpp.XMPPJNI;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActivityTracker {
	
	private static ActivityTracker instance = null;
	private static final Object lock = new Object();
	private static LorsaRixService service = null; 
	/**
	 * Used as a set: every value is 0 and only the keys matter.
	 */
	private HashMap<Activity,Integer> activities = new HashMap<Activity, Integer>();
	
	private ActivityTracker() {}
	
	public static synchronized ActivityTracker getInstance() {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}
	
	public static void setService(LorsaRixService service) {
		ActivityTracker.service = service;
	}
	
	public final void trackActivity(Activity activity) {
		synchronized (lock) {
			// Duplicate tracking is ignored, so Tapjoy.onActivityStart runs once per activity
			// until it is untracked.
			if (!activities.containsKey(activity)) {
				activities.put(activity, 0);
				try {
					Tapjoy.onActivityStart(activity);
				} catch (Throwable err) { }
			}
		}
		
	}
	
	public final void register(Context context) { if (context instanceof Activity) trackActivity((Activity) context); }

	public final void unregister(Activity activity) { untrackActivity(activity); }

	public final void untrackActivity(Activity activity) {
		synchronized (lock) {
			// onActivityStop is called even when the activity was never tracked.
			activities.remove(activity);
			try {
				Tapjoy.onActivityStop(activity);
			} catch (Throwable err) { }
		}
		
	}
	
	public final void finishOthers(Activity activity) {
		try {
			ArrayList<Activity> toFinish = new ArrayList<Activity>();
			
			synchronized (lock) {
				
				//Make sure the calling activity is not cleared yet, for lifecycle mgmt
				activities.remove(activity);
				toFinish.addAll(activities.keySet());
				activities.clear();
				// After this the map holds only the caller.
				activities.put(activity, 0);
			}
			
			// Finishing outside the lock keeps it free for untrack calls these activities make,
			// such as from LimitRotationBaseActivity's onDestroy.
			for (Activity a : toFinish) {
				a.finish();
			}		
		} catch (Exception err) {
			Log.getStackTraceString(err);
		}
	}

	public final void finishAll() {
		try {
			ArrayList<Activity> toFinish = new ArrayList<Activity>();
			
			synchronized (lock) {

				toFinish.addAll(activities.keySet());
				activities.clear();
			}
			
			for (Activity a : toFinish) {
				a.finish();
			}		
		} catch (Exception err) {
			Log.getStackTraceString(err);
		}
	}
	
	public final void exit(Context context) {
		
		ServiceState current = ServiceState.getInstance();
		// Any other flag value only calls setInCallScreen(true), and the process keeps running.
		if (current.getCurrentFlags() != 256L)
			LorsaRixService.setInCallScreen(true);
		else {
			XMPPJNI.stopXMPP(0, "Application exiting");
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				manager.cancelAll();
			} catch (Exception err) {
				Log.getStackTraceString(err);
			}
			finishAll();
			if (service != null)
				service.stopSelf();
			System.exit(0);
		}
	}
}
