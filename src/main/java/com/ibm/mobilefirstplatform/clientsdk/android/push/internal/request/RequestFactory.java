package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request;

import android.content.Context;

/**
 * Factory for creating push requests
 * 
 */
public class RequestFactory {

	/**
	 * Creates a push request
	 * 
	 * @param url The url to use for the request
	 * @param httpMethod The HTTP method for the request
	 * @param timeout The timeout in seconds, or a negative value for the default
	 * @return The request @link Request
	 */
	public static Request create(Context context, String url, String httpMethod, int timeout) {
		// Hides the concrete PushRequest behind the Request interface. The timeout is in seconds,
		// and any negative value uses the default.
		return PushRequest.create(context, url, httpMethod, timeout);
	}	
}
