/*
 * Stand-in for the IBM MobileFirst client's response listener (not available from a package registry).
 */
package com.worklight.wlclient.api;

public interface WLResponseListener {
	void onSuccess(WLResponse response);

	void onFailure(WLFailResponse response);
}
