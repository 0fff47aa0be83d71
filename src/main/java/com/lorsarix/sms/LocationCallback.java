package com.lorsarix.sms;

import android.view.View;

/**
 * Called with the view and the selected place's name, latitude and longitude.
 */
public interface LocationCallback 
{
	abstract void onLocationSelected( View view, String name, double latitude, double longitude );
}
