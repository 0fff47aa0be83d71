package com.lorsarix.a.handler;

import com.lorsarix.a.request.LookupResult;

/**
 * Callback that receives the result of an executed request.
 */
public interface RequestHandler
{
	/**
	 * Called when data is ready.
	 *  
	 * @param result {@link com.lorsarix.a.request.LookupResult} holding the data received after the request has been executed
	 */
	public void handle(LookupResult result);
}
