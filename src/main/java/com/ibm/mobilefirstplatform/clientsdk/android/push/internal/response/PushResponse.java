package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response;

import java.util.Map;

import org.json.JSONObject;

/**
 * A mutable carrier for a push server result. Fields are filled in through setters after the
 * response object is created.
 */
public interface PushResponse {
	
	/**
	 * Gets the HTTP status of the returned response.
	 * 
	 * @return - The HTTP status code
	 */
	public int getStatus();
	
	/**
	 * Sets the status
	 * 
	 * @param status - HTTP Status code
	 */
	public void setStatus(int status);

	/**
	 * Gets the response text (usually in the body of an HTTP response).
	 * 
	 * @return - The response text
	 */
	public String getResponseText();

	/**
	 * Sets the response text
	 * 
	 * @param text - The response text
	 */
	public void setResponseText(String text);
	
	/**
	 * Gets the JSON response. This should be the body of an HTTP response, if valid JSON.
	 * 
	 * @return - A @JSONObject or null if none was set
	 */
	public JSONObject getResponseJSON();
	
	/**
	 * Sets a valid JSON response
	 * 
	 * @param json - A JSON object
	 */
	public void setResponseJSON(JSONObject json);
	
	/**
	 * Gets all headers added to the response as a key/pair set (Map).
	 * 
	 * @return - A map object with the response headers
	 */
	public Map<String, String> getHeaders();
	
	/**
	 * Adds a header to the response object.
	 * 
	 * @param name - The header name
	 * @param value - The header value
	 */
	public void addHeader(String name, String value);
	
	/**
	 * Sets a generic error message
	 * @param errorMessage - The error message to set
	 */
	public void setErrorMessage(String errorMessage);
	
	/**
	 * Gets the error message if any exists.
	 */
	public String getErrorMessage();
	
	/**
	 * Sets the error details.
	 * @param details - The error details to set
	 */
	public void setErrorDetails(String details);
	
	/**
	 * Gets the error details if any exists.
	 */
	public String getErrorDetails();
	
	/**
	 * Declared here so implementations give a readable summary, for example in log output.
	 */
	public String toString();
	
}
