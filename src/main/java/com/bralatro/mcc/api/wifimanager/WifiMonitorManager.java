/*
 * Controls Wi-Fi monitoring: creating the manager registers the receivers, and shutdown or cancel
 * removes them. On each scan it keeps the open hotspots with a usable BSSID and signal. It adds
 * them to the WifiHotspots store, replaces the latest-scan snapshot and saves the store, then
 * broadcasts RECEIVE_NEW_WIFI_HOTSPOTS_ACTION. It also broadcasts OPEN_HOTSPOT_AVAILABLE_ACTION
 * for the strongest operator network while Wi-Fi is not connected. On a connection change it marks
 * or adds the connected hotspot and rebroadcasts the state. The context is cast to MccService, so
 * these callbacks do their work only when it is one.
 */
package com.bralatro.mcc.api.wifimanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Controlling class for wifi monitoring and connection
 *
 */
public class WifiMonitorManager {	
	/**
	 * Actions for the broadcasts this class sends through the context it was created with.
	 */
	public static final String RECEIVE_NEW_WIFI_HOTSPOTS_ACTION = "com.bralatro.mcc.api.wifimanager.RECEIVE_NEW_WIFI_HOTSPOTS_ACTION";
	
	public static final String OPEN_HOTSPOT_AVAILABLE_ACTION = "com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_AVAILABLE_ACTION";
	
	public static final String OPEN_HOTSPOT_OUT_OF_RANGE_ACTION = "com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_OUT_OF_RANGE_ACTION";
	
	public static final String WIFI_NETWORK_STATE_CHANGED_ACTION = "com.bralatro.mcc.api.wifimanager.WIFI_NETWORK_STATE_CHANGED_ACTION";
	
	/**
	 * Extra keys: the first holds a ScanResult, the second holds the detailed-state name as a
	 * string.
	 */
	public static final String EXTRA_SCAN_RESULT = "scan_result";
	
	public static final String EXTRA_CONNECTION_STATE = "connection_state";
	
	private Context mContext = null;
		
	private WifiMonitorListeners mListeners = null;
	
	/**
	 * Registers the receivers at once, so events can arrive before the constructor's caller
	 * continues.
	 */
	public WifiMonitorManager(Context context) {
		mContext = context;
		mListeners = new WifiMonitorListeners(mContext, this);
		mListeners.init();
	}
	
	/**
	 * Same effect as cancel.
	 */
	public void shutdown() {
		cancel();
	}
	
	public void cancel() {
		if (mListeners != null) {
			mListeners.destroy();
		}
	}
	
	public void callbackHotspotToConnectAvailable(ScanResult results) {
		Intent intent = new Intent(OPEN_HOTSPOT_AVAILABLE_ACTION);
		
		intent.putExtra(EXTRA_SCAN_RESULT, results);
		
		mContext.sendBroadcast(intent);
	}
	
	public void callbackHotspotOutOfRange() {
		Intent intent = new Intent(OPEN_HOTSPOT_OUT_OF_RANGE_ACTION);
		
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Needs ACCESS_NETWORK_STATE to read the Wi-Fi connection state; any exception, including a
	 * context that is not an MccService, ends the callback without sending broadcasts.
	 */
	public void callbackScanResultsAvailable(List<ScanResult> scanResultsList) {	
		try {
			int hasNetworkStatePermission = BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE);
			
			//If no permission just do nothing, get out of here
			if (hasNetworkStatePermission == PackageManager.PERMISSION_GRANTED) {
				ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(MccService.CONNECTIVITY_SERVICE);
				NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
		    	WifiHotspots hotspots = WifiHotspots.getInstance(mContext);
		    	
		    	/*
		    	 * strongest open operator network found in this scan
		    	 */
		    	ScanResult strongestNetwork = null;
		    	
		    	/*
		    	 * valid open hotspots of this scan, indexed by BSSID
		    	 */
		    	Hashtable<String, WifiHotspot> scanResultsWifiHotspots = new Hashtable<String, WifiHotspot>();
		    	
		    	// "none" disables the operator-network suggestion; an empty setting is treated the
		    	// same way.
		    	String ssidPreference = MccServiceSettings.getOperatorWifiName(mContext);
		    	if (ssidPreference == null || ssidPreference.length()==0) {
		    		ssidPreference = "none";
		        }
		    	
				//Remove same ssid with lowest signal level
				Hashtable<String, ScanResult> unfiltered = new Hashtable<String, ScanResult>();
				
		    	// Keeps one result per lowercased SSID, the one with the highest level.
		    	for (ScanResult result : scanResultsList) {
		    		try {
						String ssid = result.SSID.toLowerCase(Locale.getDefault());
						
						if (unfiltered.containsKey(ssid)) {
							ScanResult existing = unfiltered.get(ssid);
							if (existing.level < result.level) {
								unfiltered.put(ssid, result);
							}
						} else {
							unfiltered.put(result.SSID.toLowerCase(Locale.US), result);
						}
		    		} catch (Exception e) {}
		    	}
		    	
		    	MccService mccService = (MccService)mContext;
		    	
		    	for (Enumeration<String> e = unfiltered.keys();e.hasMoreElements();) {
		    		ScanResult result = unfiltered.get(e.nextElement());	
		    		String ssid = result.SSID.toLowerCase(Locale.US);
		    		
		    		WifiHotspot spot = null;

		    		// Must be open ...
		    		if ((result.capabilities.contains("WPA")) || (result.capabilities.contains("WEP"))) {
		    			continue;
		    		}
		    		
		    		spot = new WifiHotspot(result, mccService.getLocation());

		    		// What can we do with a hotspot we know nothing about?
					if ((spot.getSignalStrength() <= -150) || (spot.getBssid()==null) || (spot.getBssid().equals("00:00:00:00:00:00"))) {
						continue;
					}
					
					// The stored entry may keep an older sighting according to addWifiHotspot's
					// rules, while the snapshot always holds this scan's object.
					hotspots.addWifiHotspot(spot);	
					scanResultsWifiHotspots.put(spot.getBssid(), spot);
					
					// Example with preference "op" while disconnected: "op-a" at -60 and "op-b" at
					// -45 give "op-b". A connected Wi-Fi means no suggestion at all.
					if (!wifiInfo.isConnected() && !ssidPreference.equals("none")) {
		               if (ssid.contains(ssidPreference)) {
		                   if ((strongestNetwork == null) || (result.level > strongestNetwork.level)) {
		                	   strongestNetwork = result;
		                   }
		               }
		            }
		    	}

		    	/*
		    	 * we've recreated a network snapshot for the latestWifiScanResults
		    	 */

		    	hotspots.setLatestWifiScanResults(scanResultsWifiHotspots);
		    	
		    	/*
		    	 * and then persist immediately the WifiHotspots instance 	    	 
		    	 */
		    	hotspots.saveCollection(mContext);
		    	
		    	if (strongestNetwork != null) {
		    		callbackHotspotToConnectAvailable(strongestNetwork);
		    	}
		    	
		    	// Sent after every permitted scan, whether or not new hotspots were added.
		    	mContext.sendBroadcast(new Intent(RECEIVE_NEW_WIFI_HOTSPOTS_ACTION));
			}
		} catch (Exception e) {
		}
    }
	
	/**
	 * Only CONNECTED changes state; it marks the stored hotspot as connected, or adds one built
	 * from the connection info. The store is not saved here, so the mark reaches the file on the
	 * next saveCollection, such as the next scan callback. Every state is rebroadcast.
	 */
	public void callbackWifiNetworkStatusChanged(WifiInfo wifiInfo, NetworkInfo.DetailedState detailedState) {
		if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
			WifiHotspots hotspots = WifiHotspots.getInstance(mContext);
			
			if (hotspots.containsHotspot(wifiInfo.getBSSID())) {
				WifiHotspot hotspot = hotspots.spotForKey(wifiInfo.getBSSID());
				
				hotspot.setHasConnected(true);
			} else {
				// add it to the list as a hotspot to which we successfully connected
				if (wifiInfo.getBSSID() != null && !wifiInfo.getBSSID().equals("00:00:00:00:00:00")) {
					MccService mccService = (MccService)mContext;
					WifiHotspot spot = new WifiHotspot(wifiInfo, mccService.getLocation());
					spot.setHasConnected(true);
					hotspots.addWifiHotspot(spot);
				}
			}
		} else if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
			
		} else if (detailedState == NetworkInfo.DetailedState.CONNECTING){
			
		} else if (detailedState == NetworkInfo.DetailedState.DISCONNECTING) {
			
		} else if (detailedState == NetworkInfo.DetailedState.FAILED) {
			
		}
						
		Intent intent = new Intent(WIFI_NETWORK_STATE_CHANGED_ACTION);
		// The extra holds the enum constant's name, e.g. "CONNECTED".
		intent.putExtra(EXTRA_CONNECTION_STATE, detailedState.toString());
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * True only when both ACCESS_WIFI_STATE and ACCESS_NETWORK_STATE are granted.
	 */
	public static boolean hasRequiredPermissions(Context context) {
		boolean has_permissions = true;
		
		if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			has_permissions = false;
		}
		
		if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			has_permissions = false;
		}
		
		return has_permissions;
	}
}
