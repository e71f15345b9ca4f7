/*
 * Stand-in for the IBM MobileFirst client's logger (not available from a package registry):
 * only the members the push-request adapter calls, writing to android.util.Log.
 */
package com.worklight.common;

import android.util.Log;

public class Logger {

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getInstance(String tag) {
		return new Logger(tag);
	}

	public void info(String message) {
		Log.i(tag, message);
	}

	public void error(String message) {
		Log.e(tag, message);
	}
}
