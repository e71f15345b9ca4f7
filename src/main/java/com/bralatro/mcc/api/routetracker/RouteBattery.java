/*
 * Holds one battery reading and writes it as a battery XML element with state, plug state and the
 * level; the level is written only when it lies between 0 and 100.
 */
package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;

public class RouteBattery implements Serializable {
	
	private static final long serialVersionUID = 5431439028069824624L;
	
	private String mState = "discharging";
	private int mLevel = 100;
	private String mPluggedState = "unplugged";
	
	public RouteBattery(String state, int level, String plugged) {
		mState = state;
		mLevel = level;
		mPluggedState = plugged;
	}
	
	public String toXmlString() {
		StringBuffer xml = new StringBuffer();
		
		xml.append("<battery>");
		xml.append(("<state>" + mState + "</state>"));
		// Levels outside that range, -1 for example, are left out.
		if (mLevel >= 0 && mLevel <= 100) {
			xml.append(("<level>" + mLevel + "</level>"));
		}
		xml.append(("<plugged>" + mPluggedState + "</plugged>"));
		xml.append("</battery>");
		
		return xml.toString();
	}
	
}
