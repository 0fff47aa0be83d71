/*
 * Receives the Play Services token-refresh callback and asks the push registrar singleton to retry
 * registration.
 */
package com.lorsarix.service;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.lorsarix.utilities.push.PushRegistrar;

public class GcmInstanceIDService extends InstanceIDListenerService {

	@Override
	public final void onTokenRefresh() 
	{
		PushRegistrar.getInstance(this).retryRegistration();
	}
}
