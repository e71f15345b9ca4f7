package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response;

import org.json.JSONObject;

/**
 * Internal ResponseListener for a push server response
 * 
 *
 */

public interface ResponseListener {
	public void onSuccess(PushResponse response);
	/**
	 * On failure, the throwable and extendedInfo arguments may be null.
	 */
	public void onFailure(PushResponse response, Throwable t, JSONObject extendedInfo);
}
