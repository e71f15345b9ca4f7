/*
 * Holds the result of one push server call as a mutable bean: status, raw text, parsed JSON,
 * headers and error strings, each written and read through the PushResponse accessors. Nothing is
 * validated. Fields that are never set stay 0 or null, except headers, which starts as an empty
 * map.
 */
package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DefaultPushResponse implements PushResponse {
	/**
	 * The HTTP status code
	 */
	private int status;

	/**
	 * The response text as string
	 */
	private String responseText;

	/**
	 * The response in JSON format
	 */
	private JSONObject responseJSON;

	/**
	 * Key/pair headers from the response
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Error related message
	 */
	private String errorMessage;

	/**
	 * Error specific details
	 */
	private String errorDetails;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getStatus() {
		return status;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getResponseText() {
		return responseText;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject getResponseJSON() {
		return responseJSON;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setResponseJSON(JSONObject responseJSON) {
		this.responseJSON = responseJSON;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getHeaders() {
		// Returns the live map rather than a copy, so a caller that changes it changes this
		// response.
		return headers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addHeader(String key, String value) {
		// Uses HashMap.put, so a repeated name replaces the earlier value, and null names or
		// values are accepted.
		this.headers.put(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getErrorDetails() {
		return errorDetails;
	}

	/**
	 * Prints out the response of the request.
	 * 
	 */
	@Override
	public String toString() {
		String responseString;
		try {
			// Unset fields print as the word null. For example, status 404 with text Not Found and
			// no error gives "Response: Status=404, Text: Not Found, Error Message: null".
			responseString = "Response: Status=" + getStatus() + ", Text: " + getResponseText() + ", Error Message: " + getErrorMessage(); 
		} catch (RuntimeException e) {
			// Reached if a getter, for instance one overridden in a subclass, throws a
			// RuntimeException. The status is still printed, together with the exception's
			// message.
			responseString = "Response: Status=" + getStatus() + ", Exception occurred when constructing response text string: " +
					e.getLocalizedMessage();
		}
		return responseString;
	}
}
