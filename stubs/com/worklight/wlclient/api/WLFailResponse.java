/*
 * Stand-in for the IBM MobileFirst client's failure response (not available from a package registry):
 * a response with an error status, or none when the request could not be sent, and its error message.
 */
package com.worklight.wlclient.api;

public class WLFailResponse extends WLResponse {

	private final String errorMsg;

	WLFailResponse(int status, String responseText, String errorMsg) {
		super(status, responseText);
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
