/*
 * Builds the main four-tab screen (Phone, Recent, People, Favorite) and uses the launching intent
 * to choose the number handed to the dialer and the tab shown first. It binds the VoIP service in
 * onCreate and unbinds it in onDestroy. When the connection arrives, the missed-call count is
 * reset if the collapse preference is on. Menu items come from a string-array resource, and each
 * selection goes to the shared AccountMenuHandler by its index.
 */
package com.lorsarix.ui;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.lorsarix.R;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.utilities.ActivityTracker;

public class TabLayoutActivity extends TabActivity implements ServiceConnection {
	private ActivityTracker activityTracker=ActivityTracker.getInstance();
	private AccountMenuHandler menuController=AccountMenuHandler.getInstance();
	private LorsaRixService service=null;
	private boolean serviceBound=false;
	
	/**
	 * Read from "missedcallcollapse" (default true) in onCreate; onServiceConnected relies on that
	 * stored value.
	 */
	private Boolean collapseMissedCalls=false;
	private SharedPreferences prefs=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Bind to the VoIP service
		Intent lorsaRixIntent=new Intent(this,LorsaRixService.class);
		bindService(lorsaRixIntent,this,Context.BIND_AUTO_CREATE);
		serviceBound=true;
		activityTracker.register(this);
		setContentView(R.layout.tab_layout);
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		collapseMissedCalls=prefs.getBoolean("missedcallcollapse", true);
		String phoneNumber=null;
		boolean missedCallNotificationPresent=false;
		try
		{
			// getNumberFromIntent may throw; fall through to the other sources of the number.
			try
			{
				phoneNumber=PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
			}
			catch (Exception e)
			{
			}
			// Sources are checked in order. A missed-call action keeps whatever number was found.
			// DIAL is used only when no number came from the intent, taking the data URI's
			// scheme-specific part, so "tel:5551234" gives "5551234". Otherwise a "Number" extra
			// is used, replacing any number already found.
			String action=getIntent().getAction();
			if (action != null && action.equalsIgnoreCase("com.lorsarix.MISSED_CALL_NOTIFICATION"))
			{
				missedCallNotificationPresent=true;
			}
			else if (phoneNumber==null && action != null && action.equalsIgnoreCase("android.intent.action.DIAL"))
			{
				phoneNumber=getIntent().getData().getSchemeSpecificPart();
			}
			else if (getIntent().hasExtra("Number"))
			{
				phoneNumber=getIntent().getExtras().getString("Number");
			}
			
			
		}
		catch (Throwable t)
		{
			String name=getString(R.string.app_name);
			Log.getStackTraceString(t);
		}
		
		Resources resources=getResources();
		TabHost tabHost=getTabHost();
		Intent intent;

		intent=new Intent().setClass(this, DialerScreen.class);
		// With a number, DialerScreen gets a custom action and a "Number" extra; without one, it
		// gets a plain intent.
		if (phoneNumber!=null)
		{
			intent.setAction("com.lorsarix.DIAL_ACTION");
			intent.putExtra("Number", phoneNumber);
		}
		tabHost.addTab(tabHost.newTabSpec("dialer").
			setIndicator("Phone",resources.getDrawable(R.drawable.ic_tab_call_manager)).
			setContent(intent));
		intent=new Intent().setClass(this, CallLogActivity.class);
		tabHost.addTab(tabHost.newTabSpec("recent").
			setIndicator("Recent",resources.getDrawable(R.drawable.ic_tab_call_recents)).
			setContent(intent));
		intent=new Intent().setClass(this,ContactManager.class);
		tabHost.addTab(tabHost.newTabSpec("contacts").
				setIndicator("People",resources.getDrawable(R.drawable.ic_tab_call_dialog)).
				setContent(intent));
		intent=new Intent().setClass(this, FavoritesActivity.class);
		tabHost.addTab(tabHost.newTabSpec("favorites").
			setIndicator("Favorite",resources.getDrawable(R.drawable.ic_tab_call_favorites)).
			setContent(intent));
		
		//Shrink the tab indicators to 85% of the first tab's height.
		View view=tabHost.getTabWidget().getChildAt(0);
		int height=view.getLayoutParams().height;
		// Example: a first-tab height of 80 becomes (int)68.0 = 68, and all four tabs get that
		// height.
		height=(int)(0.85*height);
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height=height;
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height=height;
		tabHost.getTabWidget().getChildAt(2).getLayoutParams().height=height;
		tabHost.getTabWidget().getChildAt(3).getLayoutParams().height=height;
		// The widget wraps to its shorter children, and requestLayout applies the new sizes.
		tabHost.getTabWidget().getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
		tabHost.getTabWidget().requestLayout();
		
		if (missedCallNotificationPresent)
		{//dialer is tab 0, so if we're showing missed call notifications, switch to tab1
			tabHost.setCurrentTab(1);
		}
		else 
		{
			tabHost.setCurrentTab(0);
		}
		
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		String[] titles=getResources().getStringArray(R.array.navPageTitles);
		// Each item's id and order equal its array index, which is the value handleMenuSelection
		// receives.
		for (int i=0;i<titles.length;i++) menu.add(0,i,i,titles[i]);
		return true;
	}

	public void onDestroy()
	{
		super.onDestroy();
		activityTracker.unregister(this);
		if (serviceBound)
		{
			unbindService(this);
			serviceBound=false;
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		menuController.handleMenuSelection(this,item.getItemId());
		// Always reports the item as handled, whatever the handler does.
		return true;
	}

	public void onServiceConnected(ComponentName name, IBinder service)
	{
		ServiceBinder binder = (ServiceBinder) service;
		this.service = binder.getService();
		if (collapseMissedCalls) {
			// Reset when the service connects rather than in onCreate, using the static method
			// rather than the bound instance.
			LorsaRixService.resetMissedCount();
		}
	}
	
	public void onServiceDisconnected(ComponentName name) 
	{
		this.service = null;
	}
	

	
}
