package com.bralatro.mcc.api.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * Specialised interface returned by the SpeedTestManager for
 * cases where we need to know more than just a string message
 * about the error returned.
 */
public interface SpeedTestManagerListerner2 extends SpeedTestManagerListener {
	/**
	 * Passes the failing phase's result, which may be partial or null, together with the displayed
	 * error text.
	 */
	public void testError(TestResult result, String errorString);
}
