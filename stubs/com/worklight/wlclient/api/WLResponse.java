/*
 * Stand-in for the IBM MobileFirst client's response (not available from a package registry):
 * the real HTTP status and body of a WLResourceRequest, and the body as JSON when it is JSON.
 */
package com.worklight.wlclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class WLResponse {

	private final int status;
	private final String responseText;

	WLResponse(int status, String responseText) {
		this.status = status;
		this.responseText = responseText;
	}

	public int getStatus() {
		return status;
	}

	public String getResponseText() {
		return responseText;
	}

	public JSONObject getResponseJSON() {
		try {
			return responseText == null ? null : new JSONObject(responseText);
		} catch (JSONException e) {
			return null;
		}
	}
}
