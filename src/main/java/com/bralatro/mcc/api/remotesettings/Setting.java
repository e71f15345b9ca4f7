/*
 * Holds one key/value pair from the settings XML, with the value always kept as text; the
 * constructors turn long and boolean values into strings, and the typed getters parse them back
 * with fallbacks.
 */
package com.bralatro.mcc.api.remotesettings;

import java.io.Serializable;

/**
 * This is a class for representing a single setting
 * received back from the server within the
 * settings XML <settings> object.
 *
 */
public class Setting implements Serializable{
	
	//*****************************************************************************
	//* Constants
	//*****************************************************************************

	private static final long serialVersionUID = 1101094358920414160L;
	
	//*****************************************************************************
	//* Members
	//*****************************************************************************
	
	private String mKey = null;
	private String mValue = null;
	
	//*****************************************************************************
	//* Constructors
	//*****************************************************************************
	
	public Setting(String key, long value) {
		mKey = key;
		mValue = "" + value;
	}
	
	public Setting(String key, String value) {
		mKey = key;
		mValue = value;
	}
	
	public Setting(String key, boolean value) {
		mKey = key;
		// Stored as "true" or "false" so that getBooleanValue reads it back unchanged.
		mValue = value ? "true" : "false";
	}

	//*****************************************************************************
	//* Accessors and Mutators
	//*****************************************************************************
	
	public String getKey() {
		return mKey;
	}
	public String getValue() {
		return mValue;
	}
	public void setKey(String key) {
		mKey = key;
	}
	public void setValue(String value) {
		mValue = value;
	}
	
	public long getLongValue() {
		// Long.MAX_VALUE is returned when the value is null or not a whole number, such as "10m".
		long value = Long.MAX_VALUE;
		try {
			value = Long.parseLong(mValue);
		} catch (Exception e) {			
		}
		
		return value;
	}
	
	public int getIntValue() {
		// Same fallback with Integer.MAX_VALUE, which also covers values past int range such as
		// "3000000000".
		int value = Integer.MAX_VALUE;
		try {
			value = Integer.parseInt(mValue);
		} catch (Exception e) {			
		}
		
		return value;
	}
	
	public boolean getBooleanValue() {
		boolean value = false;
		try {
			// Accepts true, yes, 1 or on in any letter case; anything else, including " true" with
			// spaces, gives false. A null value throws inside the try and also yields false.
			value = 	mValue.equalsIgnoreCase("true") || 
						mValue.equalsIgnoreCase("yes") ||
						mValue.equalsIgnoreCase("1") ||
						mValue.equalsIgnoreCase("on");
		} catch (Exception e) {			
		}
		
		return value;
	}
	
	//*****************************************************************************
	//* Other Methods
	//*****************************************************************************
	
	@Override
	public String toString() {
		return mKey + "=" + mValue;
	}
}
