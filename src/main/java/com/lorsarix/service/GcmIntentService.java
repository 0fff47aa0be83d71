/*
 * Handles incoming push messages: when the data bundle is not empty, it takes the string under
 * "default" and passes it to the push registrar's listeners.
 */
package com.lorsarix.service;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.lorsarix.utilities.push.PushRegistrar;

public class GcmIntentService extends GcmListenerService {

	@Override
	public final void onMessageReceived(String from, Bundle data) 
	{
		if (!data.isEmpty()) 
		{
			String message = data.getString("default");
			// Notify listeners
		    PushRegistrar.getInstance(this);
	        PushRegistrar.notifyListeners(message);
		}
	}
}
