package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request;

import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.ResponseListener;

import org.json.JSONObject;

/*
 * Used for internal push request to push server
 */
public interface Request {
	
	/**
	 * Executes the request. This method will initiate the request based on the HTTP method to the URL used to construct the request.
	 * Should use #addHeader, #setBody, #setListener prior to invoking this method if such values are needed.
	 */
	public void execute();
	/**
	 * Sets the body that should be sent with the request.
	 * 
	 * @param body - JSON object to be sent as the request body
	 *            
	 */
	public void setBody(JSONObject body);
	
	/**
	 * Sets the response listener so that we will get the returned response
	 * 
	 * @param listener - ResponseListener implementation
	 */
	public void setListener(ResponseListener listener);
	
	/**
	 * Adds a header for the request.
	 * 
	 * @param key - The header name
	 * @param value - The header value
	 */
	public void addHeader(String key, String value);

}
