/*
 * Keeps a process-wide store of Wi-Fi hotspots keyed by BSSID, plus a separate snapshot of the
 * open hotspots from the most recent scan. getInstance builds the single instance and fills the
 * store from a private file, and saveCollection writes it back. addWifiHotspot decides whether a
 * sighting replaces a known entry by signal and location accuracy, and evicts the least recently
 * seen entry when the store holds exactly 100. The suggestion methods rebuild the snapshot from
 * the system scan only when it is null or empty, then choose hotspots from it.
 */
package com.bralatro.mcc.api.wifimanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WifiHotspots implements Serializable {
	private static final long serialVersionUID = -6404338687159901310L;

	/**
	 * Name of the private file that holds the serialized store; saveCollection, loadCollection and
	 * collectionExists all use it.
	 */
	private static String WIFI_COLLECTION_FILENAME = "detected_wifi_hotspots.ser";
	
	/**
	 * Created lazily by getInstance and never reset afterwards.
	 */
	private static WifiHotspots mInstance = null;
	
	/**
	 * Persisted store, keyed by BSSID; only this table is written by saveCollection.
	 */
	private Hashtable<String, WifiHotspot> mWifiDataCollection = new Hashtable<String, WifiHotspot>();
	
	/**
	 * Open hotspots of the most recent scan, keyed by BSSID; not persisted.
	 */
	private Hashtable<String, WifiHotspot> mLatestWifiScanResults = new Hashtable<String, WifiHotspot>();
	
	/**
	 * Synchronized on the class so only one instance is built and loaded; the context matters only
	 * on the first call.
	 */
	public static synchronized WifiHotspots getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new WifiHotspots();
			mInstance.loadCollection(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Does not load anything; callers outside subclasses get a loaded instance through
	 * getInstance.
	 */
	protected WifiHotspots() {
		
	}
	
	/**
	 * A known BSSID never gets a plain put here; compareSignalStrength decides whether the
	 * sighting replaces it. A new BSSID arriving when the store holds exactly 100 first evicts the
	 * oldest entry, so the size stays 100; if nothing could be evicted the new sighting is
	 * dropped.
	 */
	public void addWifiHotspot(WifiHotspot wifiHotspot) {
		
		int currentSize = mWifiDataCollection.size();
		boolean spot_cleared = true;
		
		if (mWifiDataCollection.containsKey(wifiHotspot.getBssid())) {
			compareSignalStrength(wifiHotspot);	
			spot_cleared = false;
		} else if ((currentSize == 100) && (!clearOldestSpotEntry())) {
			spot_cleared = false;
		}
		
		if (spot_cleared) {
			mWifiDataCollection.put(wifiHotspot.getBssid(), wifiHotspot);
		}
	}
	
	/**
	 * The ascending sort puts the smallest last-seen value first, so that entry is the one
	 * removed; an empty store reports false.
	 */
	private boolean clearOldestSpotEntry() {
		boolean spot_cleared = true;
		
		ArrayList<String> list = sortByTimestamp(true);
		
		if (list.size() > 0) {
			mWifiDataCollection.remove(list.get(0));
		} else {
			spot_cleared = false;
		}
		
		return spot_cleared;
	}
	
	public ArrayList<String> justForTest(boolean ascending_sort) {
		return sortByTimestamp(ascending_sort);
	}
	
	/**
	 * Copies each hotspot's last-seen value into a BSSID-to-time table, then sorts those entries
	 * by time. Example: A=5, B=2, C=9 gives [B, A, C] ascending and [C, A, B] descending. Equal
	 * times come out in the table's unspecified order. A ClassCastException yields null instead of
	 * a list.
	 */
	private ArrayList<String> sortByTimestamp(final boolean ascending_sort) {
		ArrayList<String> sorted_keys = new ArrayList<String>();
		
		Hashtable<String, Long> non_sorted = new Hashtable<String, Long>();
		
		try {			
			Set<String> uids = uidsSet();
			
			for (String key : uids) {
				WifiHotspot spot = mWifiDataCollection.get(key);
				
				non_sorted.put(spot.getBssid(), spot.getLastSeen());
			}
			
			List<Map.Entry<String, Long>> sortable = new ArrayList<Map.Entry<String, Long>>(non_sorted.entrySet());
			
			Collections.sort(sortable, new Comparator<Map.Entry<String, Long>>() {
				@Override
				public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
					if (ascending_sort) {
						return o1.getValue().compareTo(o2.getValue());
					} else {
						return o2.getValue().compareTo(o1.getValue());
					}
				}
			});
			
			sorted_keys = new ArrayList<String>();
			for (int i = 0; i < sortable.size(); i++) {
				sorted_keys.add(sortable.get(i).getKey());
			}
			
		} catch (ClassCastException ce) {
			ce.printStackTrace();
			sorted_keys = null;
		}
		
		return sorted_keys;
	}
	
	/**
	 * WifiManager.compareSignalLevel is positive when its first argument is stronger, so a
	 * sighting replaces the stored one only if it is at least as strong and at least as accurately
	 * located. Otherwise the stored entry, with its older last-seen value, stays.
	 */
	private void compareSignalStrength(WifiHotspot spot) {
		WifiHotspot stored = mWifiDataCollection.get(spot.getBssid());
		
		if (WifiManager.compareSignalLevel(spot.getSignalStrength(), stored.getSignalStrength()) >= 0) {	
			if (isMoreAccurate(spot, stored)) {
				mWifiDataCollection.put(spot.getBssid(), spot);	
			}		
		}
	}
	
	/**
	 * Location accuracy is a radius in metres, so a smaller value is better. Example: 12 m against
	 * 30 m gives true. spot1 without a location always loses, and spot1 wins outright when only
	 * spot2 lacks one.
	 */
	private boolean isMoreAccurate(WifiHotspot spot1, WifiHotspot spot2) {
		boolean s1IsMoreAccurate = false;
		
		if (spot1.getLocation() != null) {
			if (spot2.getLocation() == null) {
				s1IsMoreAccurate = true;
			} else {
				if (spot1.getLocation().getAccuracy() <= spot2.getLocation().getAccuracy()) {
					s1IsMoreAccurate = true;
				}
			}
		}
		
		return s1IsMoreAccurate;
	}
	
	public static String getWifiCollectionFilename() {
		return WIFI_COLLECTION_FILENAME;
	}
	
	public synchronized boolean isEmpty() {
		return mWifiDataCollection.isEmpty();
	}
	
	/**
	 * A null id returns false without looking it up; calling isEmpty from here is fine because the
	 * lock is reentrant.
	 */
	public synchronized boolean containsHotspot(String hotspotNetworkId) {
		boolean exists = false;
		
		if (hotspotNetworkId != null) {
			if (!isEmpty()) {
				try {
					if (mWifiDataCollection.containsKey(hotspotNetworkId)) {
						exists = true;
					}
				} catch (Exception e) {
					BralatroTools.logException(this.getClass().getName(), e);
				}
			}
		}	
		
		return exists;
	}
	
	public synchronized boolean existsInLatestScan(WifiHotspot spot) {
		boolean result = false;
		
		if (!mLatestWifiScanResults.isEmpty()) {		
			result = mLatestWifiScanResults.containsKey(spot.getBssid());		
		}
				
		return result;
	}
	
	/**
	 * An empty store deletes the file, so the next load starts empty rather than reading stale
	 * data. Save errors are ignored and leave the previous file in place.
	 */
	public synchronized void saveCollection(Context context) {		
		if (isEmpty()) {
			FileTools.deletePrivateFile(context, getWifiCollectionFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(context, getWifiCollectionFilename(), mWifiDataCollection, true);
			} catch (Exception e) {
			}
		}
	}
	
	public static boolean collectionExists(Context context) {
		boolean exists = FileTools.privateFileExists(context, getWifiCollectionFilename());
		return exists;
	}
	
	/**
	 * Replaces the whole in-memory store. A missing file, a null object or any load or cast error
	 * each leave an empty table. The cast checks only that the object is a Hashtable, not the
	 * types of its keys and values.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void loadCollection(Context context) {
		try {
			if (FileTools.privateFileExists(context, getWifiCollectionFilename())) {		
				Object o = FileTools.loadObjectFromPrivateFile(context, getWifiCollectionFilename());
							
				if (o == null) {
					mWifiDataCollection = new Hashtable<String, WifiHotspot>();
				} else {
					mWifiDataCollection = (Hashtable<String, WifiHotspot>)o;
				}			
			} else {
				mWifiDataCollection = new Hashtable<String, WifiHotspot>();
			}
		} catch (ClassCastException cce) {
			mWifiDataCollection = new Hashtable<String, WifiHotspot>();
		} catch (Exception e) {
			mWifiDataCollection = new Hashtable<String, WifiHotspot>();
		}
	}
	
	/**
	 * Returns the live snapshot table, not a copy.
	 */
	public Hashtable<String, WifiHotspot> getLatestWifiScanResults() {
		return mLatestWifiScanResults;
	}
	
	/**
	 * With ACCESS_WIFI_STATE granted and an empty snapshot, rebuilds the snapshot from the
	 * system's last scan. It then picks the hotspot with the highest signal level and, when an
	 * operator Wi-Fi name is set, prefers the strongest hotspot whose SSID contains that name. Any
	 * exception yields null.
	 */
	public WifiHotspot suggestedHotspotFromLatestScan(MccService context) {
		WifiHotspot retVal = null;
		
		try {
			int hasWifiPermission = BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
			
			if (hasWifiPermission == PackageManager.PERMISSION_GRANTED) {
				if ((mLatestWifiScanResults == null) || (mLatestWifiScanResults.isEmpty())) {
					mLatestWifiScanResults = new Hashtable<String, WifiHotspot>();
			
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					Location location = context.getLocation();
					
					//Remove duplicates
					Hashtable<String, ScanResult> unfiltered = new Hashtable<String, ScanResult>();
					
					List<ScanResult> scanResultsList = wifiManager.getScanResults();
					for (ScanResult result : scanResultsList) {
						try {
							// Collapses networks whose SSIDs differ only by letter case, keeping
							// the strongest reading. Example: "CafeNet" at -70 dBm and "cafenet"
							// at -55 dBm leave only the -55 entry, since a higher level is
							// stronger.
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
					
					for (String key: unfiltered.keySet()) {
						ScanResult result = unfiltered.get(key);
						
						WifiHotspot spot = new WifiHotspot(result, location);
						// Only networks whose capabilities mention neither WPA nor WEP enter the
						// snapshot.
						if ((!result.capabilities.contains("WPA")) && (!result.capabilities.contains("WEP"))) {						
														
							mLatestWifiScanResults.put(spot.getBssid(), spot);
						}
					}
				}
			}
				
			// "none" marks that no operator preference is set; an empty setting is treated the
			// same way.
			String openWifiName = MccServiceSettings.getOperatorWifiName(context);
			if (openWifiName == null || openWifiName.length()==0) {
				openWifiName = "none";
			}
			WifiHotspot strongestNetwork = null;
			try {
				Iterator<String> it = mLatestWifiScanResults.keySet().iterator();
				while (it.hasNext()) {
					String key = (String)it.next();
					WifiHotspot spot = (WifiHotspot)mLatestWifiScanResults.get(key);
					
					// A later spot replaces the current pick only if its level is strictly higher,
					// so ties keep whichever came first in the table's iteration order.
					if ((strongestNetwork != null) && (spot.getSignaLevel() <= strongestNetwork.getSignaLevel())) {
						spot = strongestNetwork;
					}
					strongestNetwork = spot;
				}
				// Example with operator name "op": "cafe" at -50 and "op-free" at -70. The first
				// pass picks "cafe". Here the pick does not contain "op", so "op-free" replaces
				// it. If no SSID matches, the overall strongest pick from the first pass stands.
				if (!openWifiName.equals("none")) {
					Set<String> keySet = mLatestWifiScanResults.keySet();
					it = keySet.iterator();
					while (it.hasNext()) {
						String key = (String)it.next();
						WifiHotspot spot = (WifiHotspot)mLatestWifiScanResults.get(key);
						if (!spot.getSsid().toLowerCase(Locale.getDefault()).contains(openWifiName)) {
				    	   	continue;
				    	}
				    	if ((strongestNetwork != null) && (strongestNetwork.getSsid().toLowerCase(Locale.getDefault()).contains(openWifiName))) { 
				    		if (spot.getSignalStrength() <= strongestNetwork.getSignalStrength()) {
				           		spot = strongestNetwork;
				    		}
				    	}
				    	strongestNetwork = spot;
				    }
				}
			} catch (Exception e) {}		
			retVal = strongestNetwork;
		} catch (Exception e1) {}
		
		return retVal;
	}
	
	/**
	 * Uses the same rebuild rule as suggestedHotspotFromLatestScan but returns every snapshot
	 * entry. Exceptions are not caught here.
	 */
	public ArrayList<WifiHotspot> suggestedHotspotsFromLatestScan(MccService context) {
		ArrayList<WifiHotspot> hotspotsList = new ArrayList<WifiHotspot>();
		
		int hasWifiPermission = BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
		
		if (hasWifiPermission == PackageManager.PERMISSION_GRANTED) {			
			if ((mLatestWifiScanResults == null) || (mLatestWifiScanResults.isEmpty())) {		
				mLatestWifiScanResults = new Hashtable<String, WifiHotspot>();
		
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				Location location = context.getLocation();
				
				//Remove duplicates
				Hashtable<String, ScanResult> unfiltered = new Hashtable<String, ScanResult>();
				
				List<ScanResult> scanResultsList = wifiManager.getScanResults();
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
				
				for (String key: unfiltered.keySet()) {
					ScanResult result = unfiltered.get(key);
					
					WifiHotspot spot = new WifiHotspot(result, location);
					if ((!result.capabilities.contains("WPA")) && (!result.capabilities.contains("WEP"))) {						
													
						mLatestWifiScanResults.put(spot.getBssid(), spot);
					}
				}
			}
		}
			
		String openWifiName = MccServiceSettings.getOperatorWifiName(context);
		if (openWifiName != null && openWifiName.length()==0) {}

		// The order is the snapshot table's iteration order, not a ranking by signal.
		for (String key : mLatestWifiScanResults.keySet()) {
			WifiHotspot hotspot = mLatestWifiScanResults.get(key);
			hotspotsList.add(hotspot);
		}
		
		return hotspotsList;
	}
	
	/**
	 * Returns hotspots from the stored collection, skipping any SSID that is in exclude or already
	 * taken, compared case-insensitively. exclude must not be null. The newest sightings come
	 * first. The size check runs after each key, so a limit of 0 still returns up to one
	 * hotspot.
	 */
	public ArrayList<WifiHotspot> latestSeenHotspots(int limit, ArrayList<WifiHotspot> exclude) {
		ArrayList<WifiHotspot> retVal = new ArrayList<WifiHotspot>();
		
		// If the sort returns null, the result is an empty list.
		List<String> keys = mWifiDataCollection != null ? sortByTimestamp(false) : null;
		if (keys != null) {
			for (String key : keys) {
				WifiHotspot hotspot = mWifiDataCollection.get(key);
				
				boolean unique = true;
				
				for (WifiHotspot excl : exclude) {
					if (excl.getSsid().equalsIgnoreCase(hotspot.getSsid())) {
						unique = false;
						break;
					}
				}
				
				if (unique) {
					for (WifiHotspot rval : retVal) {
						if (rval.getSsid().equalsIgnoreCase(hotspot.getSsid())) {
							unique = false;
							break;
						}
					}
				}
				
				if (unique) {
					retVal.add(hotspot);
				}
				
				if (retVal.size() >= limit) {
					break;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * A null or empty table makes the next suggestion call rebuild the snapshot from the system
	 * scan.
	 */
	public void setLatestWifiScanResults(Hashtable<String, WifiHotspot> results) {
		mLatestWifiScanResults = results;
	}
	 
	/**
	 * The returned view is backed by the store, so later adds and evictions show through it.
	 */
	public synchronized Set<String> uidsSet() {
		return mWifiDataCollection.keySet();
	}
	
	/**
	 * Null for a null id or an unknown BSSID.
	 */
	public synchronized WifiHotspot spotForKey(String hotspotUid) {
		WifiHotspot hotspot = null;
		
		if (containsHotspot(hotspotUid)) {
			hotspot = mWifiDataCollection.get(hotspotUid);
		}
		
		return hotspot;
	}

	/**
	 * One line per stored hotspot, in the table's iteration order.
	 */
	@Override
	public String toString() {
		Set<String> keys = uidsSet();
		
		StringBuilder builder = new StringBuilder();
		
		for (String key : keys) {
			WifiHotspot spot = mWifiDataCollection.get(key);
			String spotString = spot.toString();
			
			builder.append(spotString);
			builder.append("\n");
		}
		
		return builder.toString();
	}
}
