/*
 * Takes a snapshot of the data connection when the object is constructed: network type and its
 * name, whether Wi-Fi is enabled or connected, whether mobile data is available, connected or
 * enabled, and the APN name. toXmlString writes these values as a data element. The connection
 * fields are filled in only when ACCESS_NETWORK_STATE is granted.
 */
package com.bralatro.mcc.api.routetracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.lang.reflect.Method;

public class RouteData implements Serializable {
	private static final long serialVersionUID = 6312332688740827782L;
	
	private int mTechnologyType;
	private String mTechnology;
	
	private boolean mWifiEnabled = false;
	private boolean mWifiConnected = false;
	
	private boolean mGetMobileDataEnabledAvailable = false; // set when getMobileDataEnabled could be queried
	private boolean mMobileDataEnabled = false;
	private boolean mMobileDataAvailable = false;
	private boolean mMobileDataConnected = false;
	private String mMobileApn = null;
	
	public RouteData(Context context) {
		// The numeric type is kept for getTechnologyType, and its string form is written to the
		// XML.
		mTechnologyType = BralatroNetworkTools.getNetworkType(context, BralatroNetworkTools.getTelephonyManager(context));
		mTechnology = DataCollectorStrings.getNetworkTypeString(mTechnologyType);
		
		// Without the permission, all the flags stay false and the APN stays null, so the XML
		// shows false for each flag and leaves out mobile_enabled and the APN.
		if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo mobileData = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiData = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			if (wifiData != null) {
				mWifiEnabled = BralatroNetworkTools.isWifiEnabled(context);
				mWifiConnected = wifiData.isConnected();
			}
			
			if (mobileData != null) {
				mMobileDataAvailable = mobileData.isAvailable();
				mMobileDataConnected = mobileData.isConnected();
				// Enabled is assumed while connected and is only queried further when mobile data
				// is not connected.
				mMobileDataEnabled = true;
				mGetMobileDataEnabledAvailable = false;
				
				if (!mMobileDataConnected) {
					// Force a check of getMobileDataEnabled to see if we are enabled but not connected
					try {
						// Uses reflection on the runtime class of the ConnectivityManager to call
						// getMobileDataEnabled with no arguments. If any step throws, enabled
						// stays true and the query flag stays false, so mobile_enabled is left
						// out.
						Method method = Class.forName(cm.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
						
						if (method != null) {
							method.setAccessible(true);
							mMobileDataEnabled = (Boolean) method.invoke(cm);
							mGetMobileDataEnabledAvailable = true;
						}
					} catch (Exception e) {
						
					}
				}
			}
			
			mMobileApn = BralatroNetworkTools.getApnName(context);
		}
	}
	
	public int getTechnologyType() {
		return mTechnologyType;
	}
	
	public boolean isWifiConnected() {
		return mWifiConnected;
	}
	
	public String toXmlString() {
		StringBuffer xml = new StringBuffer();
		
		xml.append("<data>");
		
		xml.append(("<mobile_technology>" + mTechnology + "</mobile_technology>"));
		xml.append(("<mobile_available>" + mMobileDataAvailable + "</mobile_available>"));
		
		// Written only when the reflective query above succeeded.
		if (mGetMobileDataEnabledAvailable) {
			xml.append(("<mobile_enabled>" + mMobileDataEnabled + "</mobile_enabled>"));
		}
		
		xml.append(("<mobile_connected>" + mMobileDataConnected + "</mobile_connected>"));
		
		// The APN is escaped and is left out when it is null or empty.
		if (mMobileApn != null && mMobileApn.length() > 0) {
			xml.append(("<mobile_apn_name>" + BralatroTools.makeXmlSafe(mMobileApn) + "</mobile_apn_name>"));
		}
		
		xml.append(("<wifi_enabled>" + mWifiEnabled + "</wifi_enabled>"));
		xml.append(("<wifi_connected>" + mWifiConnected + "</wifi_connected>"));
		
		xml.append("</data>");
		
		return xml.toString();
	}
	
}
