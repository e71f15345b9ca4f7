/*
 * Wraps a WLResourceRequest so push code can send one HTTP call to the push server and receive the
 * result as a PushResponse. A caller gets an instance from create, may add headers, a body and a
 * listener, then calls execute. The object registers itself as the WLResponseListener, so the
 * library calls its onSuccess or onFailure, which convert the WLResponse and pass it to the stored
 * ResponseListener.
 */
package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request;

import android.content.Context;

import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.DefaultPushResponse;
import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.PushResponse;
import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.ResponseListener;
import com.worklight.common.Logger;
import com.worklight.wlclient.api.WLFailResponse;
import com.worklight.wlclient.api.WLResourceRequest;
import com.worklight.wlclient.api.WLResponse;
import com.worklight.wlclient.api.WLResponseListener;

import java.net.URI;

import org.json.JSONObject;

public class PushRequest implements Request, WLResponseListener {
	protected static Logger logger = Logger
			.getInstance("com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request");

	/**
	 * Scope string handed to every WLResourceRequest built here.
	 */
	private final String scope = "push.mobileclient";

	private JSONObject requestBody = null;
	/**
	 * The listener for the request's response
	 */
	private ResponseListener listener = null;

	/**
	 * The request to send
	 */
	private WLResourceRequest resourceRequest = null;

	private PushRequest(String url, String httpMethod, int timeout) {
		try {
			// The timeout is given in seconds and converted to milliseconds, so 30 becomes 30000.
			// Any negative value, such as -1, uses the constructor without a timeout, while 0 is
			// passed on as 0.
			if (timeout > -1) {
				resourceRequest = new WLResourceRequest(new URI(url), httpMethod, timeout*1000, scope);
			} else {
				resourceRequest = new WLResourceRequest(new URI(url), httpMethod, scope);
			}
		} catch (Exception e) {
			// Any failure here, such as a malformed URI, is only logged, and resourceRequest stays
			// null.
			logger.error("Failed to create WLResourceRequest object. Reason: " + e.getMessage());
		}
	}

	public static PushRequest create(Context context, String url, String httpMethod, int timeout) {
		return new PushRequest(url, httpMethod, timeout);
	}

	/**
	 * Sets the request body
	 * 
	 * @param body
	 *            - the body as a JSON
	 */
	@Override
	public void setBody(JSONObject body) {
		this.requestBody = body;
	}

	/**
	 * Sets the response listener
	 * 
	 * @param listener
	 *            - A @link ResponseListener implementation
	 */
	@Override
	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public void addHeader(String key, String value) {
		// A header with a null name or a null value is dropped without notice.
		if (key != null && value != null)
			resourceRequest.addHeader(key, value);
	}
	
	/**
	 * executes the request.
	 */
	@Override
	public void execute() {
		logger.info("MFPFoundationRequest: execute().  Sending request to push server, with url = "
				+ resourceRequest.getUrl().toString()
				+ "with http method = "
				+ resourceRequest.getMethod());
		
		// A null body or an empty JSON object ({}) goes through the send overload that sends no
		// body.
		if (this.requestBody != null && this.requestBody.length() != 0) {
			this.resourceRequest.send(requestBody, this);
		} else {
			this.resourceRequest.send(this);
		}
	}

	/**
	 * Copies only the status, the text and the JSON, and leaves headers and error details unset.
	 */
	private PushResponse convertResponse(WLResponse wlResponse) {
		PushResponse pushResponse = new DefaultPushResponse();
		pushResponse.setStatus(wlResponse.getStatus());
		pushResponse.setResponseText(wlResponse.getResponseText());
		pushResponse.setResponseJSON(wlResponse.getResponseJSON());
		return pushResponse;
	}

	@Override
	public void onSuccess(WLResponse response) {
		PushResponse pushResponse = convertResponse(response);
		// setListener must be called before execute, because both callbacks call listener
		// directly.
		listener.onSuccess(pushResponse);
	}

	@Override
	public void onFailure(WLFailResponse response) {
		// A WLFailResponse is accepted where a WLResponse is expected, so the same copy applies
		// and the error message is added on top. The throwable and extended info passed on are
		// always null.
		PushResponse pushResponse = convertResponse(response);
		pushResponse.setErrorMessage(response.getErrorMsg());
		listener.onFailure(pushResponse, null, null);
	}
}
