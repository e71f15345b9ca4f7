/*
 * Holds one network's availability, connected flag and subtype, built either from a NetworkInfo or
 * from explicit values, so DataMonitorManager can pass overridden mobile data state through the
 * same type.
 */
package com.bralatro.mcc.api.datamonitor;

import android.net.NetworkInfo;

public class DataMonitorNetworkInfo {

	public boolean isConnected;
	public boolean isAvailable;
	public int networkType;
	
	public DataMonitorNetworkInfo(NetworkInfo ni){
		isConnected = ni.isConnected();
		isAvailable = ni.isAvailable();
		networkType = ni.getSubtype();
		
	}
	
	public DataMonitorNetworkInfo(boolean avail, boolean conn, int subt){
		
		isAvailable = avail;
		isConnected = conn;
		networkType = subt;
		
	}
	
	public boolean isConnected(){
		return isConnected;
	}
	
	public boolean isAvailable(){
		return isAvailable;
	}
	
	public int getSubtype() {
		return networkType;
	}
}
