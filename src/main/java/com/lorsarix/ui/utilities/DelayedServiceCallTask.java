/*
 * Waits about one second on a background thread, then asks the service to show a call-info toast
 * with the stored duration and final time. The toast call happens in onPostExecute, which runs on
 * the main thread. Errors from both the sleep and the toast call are swallowed.
 */
package com.lorsarix.ui.utilities;

import android.os.AsyncTask;

import com.lorsarix.service.LorsaRixService;

public final class DelayedServiceCallTask extends AsyncTask {

	private LorsaRixService service = null ;

	private Long durationMs ;
	private String finalTime ;

	@Override
	protected final Object doInBackground(Object[] args) {
		return sleepOneSecond();
	}

	public DelayedServiceCallTask(LorsaRixService service, Long durationMs, String finalTime) {
		super() ;
		
		this.durationMs = durationMs ;
		this.finalTime = finalTime ;
		this.service = service ;
	}

	private static String sleepOneSecond() {
		try {
			Thread.sleep(1000);
		} catch (Throwable e) {}

		return null;
	}

	@Override
	protected final void onPostExecute(Object obj) {
		try {
			// A null service also lands in the catch, so nothing is shown.
			service.showCallInfoToast(durationMs,finalTime);
		} catch (Throwable e) {}

		return;
	}
}
