/*
 * A wait step whose only own setting is a location-refresh flag read from script text.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class WaitTest extends BaseTest {

	public boolean mRefreshLocation = false;

	/**
	 * The flag starts false, so null or other words leave it off. "1", "true", "yes" or "on", in
	 * any case and with surrounding spaces, turn it on.
	 */
	public void setRefreshLocation(String refreshLocation) {
		this.mRefreshLocation = false;
		if (refreshLocation!=null) {
			refreshLocation = refreshLocation.toLowerCase();
			refreshLocation = refreshLocation.trim();
			if (refreshLocation.equals("1") ||
				refreshLocation.equals("true") ||
				refreshLocation.equals("yes") ||
				refreshLocation.equals("on")) {
				this.mRefreshLocation = true;
			}
		}
	}

	public boolean doLocationRefresh() {
		return false;
	}

}
