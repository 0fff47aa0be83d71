package com.lorsarix.utilities;

import com.lorsarix.a.request.LookupResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to parse error messages in API calls
 */
public final class ErrorMessageParser {

	/**
	 * Extracts the error message from the webserver. Errors are sent as JSON
	 * messages from the web API services
	 * 
	 * @param result
	 * @param defaultErrorMessage
	 * @return
	 */
	public static String extractErrorMessage(LookupResult result,
			String defaultErrorMessage) {

		// Returns defaultErrorMessage unless the body is JSON with a non-empty message. That
		// message is ExceptionMessage for a 5xx response whose ExceptionType starts with
		// com.snrb.gvip, or Message for a 4xx response. Other status codes always get the default.
		if (result != null && result.getBody() != null

		// Response is not empty
		&& !result.getBody().equalsIgnoreCase("")) {

			JSONObject resultObj = null;

			try {

				resultObj = new JSONObject(result.getBody());

			}

			catch (JSONException ignore) {

			}

			if (resultObj != null) {

				// JSON was parsed

				if (result.getStatusCode() >= 500) {

					// Server error
					String exceptionType = resultObj
							.optString("ExceptionType");

					// optString gives an empty string for a missing key, so the prefix test fails
					// in that case.
					if (exceptionType != null

					&& exceptionType
							.startsWith("com.snrb.gvip")) {

						// This is a managed exception from the webservice
						// extract the full fledged error message

						String errorMessage = resultObj
								.optString("ExceptionMessage");

						if (errorMessage != null

						&& !errorMessage
								.equalsIgnoreCase("")) {

							// An error message was found - set it up

							defaultErrorMessage = errorMessage;
						}
					}
				}

				else if (result.getStatusCode() >= 400 && result.getStatusCode() < 500) {

					// Handle bad request errors by extracting the message as it
					// is

					String errorMessage = resultObj
							.optString("Message");

					if (errorMessage != null

					&& !errorMessage
							.equalsIgnoreCase("")) {

						// An error message was found - set it up

						defaultErrorMessage = errorMessage;
					}

				}
			}
		}

		return defaultErrorMessage;
	}
}
