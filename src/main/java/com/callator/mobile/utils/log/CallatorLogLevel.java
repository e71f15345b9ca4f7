package com.callator.mobile.utils.log;

import com.callator.mobile.utils.TextUtils2;

/**
 * Represents various callator logging levels, sorted (from the least to the widest scope).
 */
public enum CallatorLogLevel 
{
	/** No logging required. */
	OFF(0),
	
	/** Logging of information messages only. */
	INFO(1),
	
	/** Logging of information and warning messages. */
	WARNING(2),
	
	/** Logging of information, warning and error messages. */
	ERROR(3),
	
	/** Logging of information, warning, error and debug messages. */
	DEBUG(4);
	
	/**
	 * Value of the log level.
	 */
	private int value;
	
	/**
	 * Constructor.
	 * 
	 * @param value Value of the log level.
	 */
	private CallatorLogLevel(int value) {
		
		this.value = value;
	}
	
	/**
	 * Looks up a log level by its name, ignoring case.
	 * 
	 * @param name Name of the log level.
	 * @param defaultLevel Log level returned if the name is blank or unknown.
	 * @return Matching log level, or the default one.
	 */
	public static final CallatorLogLevel valueOf(String name, CallatorLogLevel defaultLevel) {
		
		// A null, blank or unknown name returns defaultLevel, which may itself be null.
		if (name != null && !TextUtils2.isBlank(name)) {
			for (CallatorLogLevel level : values()) {
				// Compares against the constant name, so "debug", "Debug" and "DEBUG" all match
				// DEBUG.
				if (level.toString().equalsIgnoreCase(name)) {
					return level;
				}
			}
		}
		
		return defaultLevel;
	}
	
	/**
	 * Checks if other log level is of narrower scope than this one.
	 * 
	 * @param other Other (here: narrower) log level to check.
	 * @return <code>true</code> if this log level is wide enough to encapsulate other log level.
	 */
	public boolean isWiderScopeThan(CallatorLogLevel other) {
		
		// Equal levels count as wide enough, so ERROR accepts ERROR messages; other must not be
		// null.
		return this.value >= other.value;
	}
}
