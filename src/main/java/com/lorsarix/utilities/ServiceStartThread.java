/*
 * Starts the caller's service intent on a separate thread, using the context and intent held by
 * the PhoneStart it was given.
 */
package com.lorsarix.utilities;

//thread that starts the phone service.
final class ServiceStartThread extends Thread
{		
	final PhoneStart phoneStart;
		
	ServiceStartThread(final PhoneStart caller)
	{
		super();		
		phoneStart = caller;
	}
		
	@Override
	public final void run()
	{
		phoneStart.context.startService(phoneStart.serviceIntent);
	}
}
