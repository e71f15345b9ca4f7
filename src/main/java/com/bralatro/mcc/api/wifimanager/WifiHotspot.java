/*
 * Holds one observed Wi-Fi access point with its signal, the time it was seen, whether a
 * connection was made, and the device location at that moment. It is filled either from a scan
 * result or from the current connection info, and can be written to and read back from a JSON
 * object with fixed keys. The private setters serve only the JSON reader, so apart from
 * setHasConnected the fields do not change once built. Capabilities are kept only when built from
 * a scan result and are not part of the JSON.
 */
package com.bralatro.mcc.api.wifimanager;

import android.annotation.TargetApi;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(17)
public class WifiHotspot implements Serializable {
	
	private static final long serialVersionUID = -6237788206675799202L;

	private long mLastSeen = 0;
	private String mSsid = "";
	private String mBssid = "";
	private int mSignalLevel = 0;
	private int mSignalStrength = 0;
	private boolean mHasConnected = false;
	private double mLocationLatitude = 0;
	private double mLocationLongitude = 0;
	private float mLocationAccuracy = 0;
	private String mLocationProvider = "";
	private String mCapabilities = null;

	public WifiHotspot() {
		
	}
	
	public WifiHotspot(ScanResult scanResult, Location location) {
		this.mSsid = scanResult.SSID;
		this.mBssid = scanResult.BSSID;
		this.mSignalStrength = scanResult.level;
		// With 5 levels the RSSI is mapped onto 0 to 4, which is why toString prints the level out
		// of 4.
		this.mSignalLevel = WifiManager.calculateSignalLevel(mSignalStrength,5);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// ScanResult.timestamp is microseconds since boot; dividing by 1000 gives
			// milliseconds, and adding the wall-clock boot time (now minus elapsed realtime) turns
			// it into the wall-clock time of the scan. For example, with now at 1,000,000 ms and
			// 600,000 ms since boot, a timestamp of 550,000,000 µs gives 400,000 + 550,000 =
			// 950,000, i.e. 50 seconds before now.
			this.mLastSeen = System.currentTimeMillis() - SystemClock.elapsedRealtime() + (scanResult.timestamp/1000);
		} else {
			// Below that API level the scan's own timestamp is not used, so the time of
			// construction is recorded instead.
			this.mLastSeen = BralatroTools.currentTimeMillis();
		}
		
		this.mHasConnected = false;
		
		// Without a location the coordinates, accuracy and provider keep their defaults of zero
		// and an empty string.
		if (location != null) {
			this.mLocationLatitude = location.getLatitude();
			this.mLocationLongitude = location.getLongitude();
			this.mLocationAccuracy = location.getAccuracy();
			this.mLocationProvider = location.getProvider();
		}
		
		this.mCapabilities = scanResult.capabilities;
	}
	
	public WifiHotspot(WifiInfo wifiInfo, Location location) {
		// Capabilities are not read here, so getCapabilities returns an empty string for hotspots
		// built from connection info.
		this.mSsid = wifiInfo.getSSID();
		this.mBssid = wifiInfo.getBSSID();
		this.mSignalStrength = wifiInfo.getRssi();
		this.mSignalLevel = WifiManager.calculateSignalLevel(mSignalStrength,5);
		this.mLastSeen = System.currentTimeMillis();
		this.mHasConnected = false;
		
		if (location != null) {
			this.mLocationLatitude = location.getLatitude();
			this.mLocationLongitude = location.getLongitude();
			this.mLocationAccuracy = location.getAccuracy();
			this.mLocationProvider = location.getProvider();
		}
	}
	
	private void setLastSeen(long lastSeen) {
		mLastSeen = lastSeen;
	}
	
	private void setSsid(String ssid) {
		mSsid = ssid;
	}
	
	private void setBssid(String bssid) {
		mBssid = bssid;
	}
	
	private void setSignalLevel(int signalLevel) {
		this.mSignalLevel = signalLevel;
	}
	
	private void setSignalStrength(int signalStrength) {
		this.mSignalStrength = signalStrength;
	}
	
	private void setLocationLatitude(double latitude) {
		this.mLocationLatitude = latitude;
	}
	
	private void setLocationLongitude(double longitude) {
		this.mLocationLongitude = longitude;
	}
	
	private void setLocationAccuracy(float accuracy) {
		this.mLocationAccuracy = accuracy;
	}
	
	private void setLocationProvider(String provider) {
		this.mLocationProvider = provider;
	}
	
	public void setHasConnected(boolean hasConnected) {
		mHasConnected = hasConnected;
	}
	
	public String getBssid() {
		return mBssid;
	}
	
	public long getLastSeen() {
		return mLastSeen;
	}
	
	public String getSsid() {
		return mSsid;
	}
	
	public int getSignaLevel() {
		return mSignalLevel;
	}
	
	public int getSignalStrength() {
		return mSignalStrength;
	}
	
	public boolean hasConnected() {
		return mHasConnected;
	}
	
	public Location getLocation() {
		// A new Location is built on each call from the stored fields, so changes made by the
		// caller do not reach this hotspot.
		Location location = new Location(mLocationProvider);
		location.setLatitude(mLocationLatitude);
		location.setLongitude(mLocationLongitude);
		location.setAccuracy(mLocationAccuracy);
		
		return location;
	}
	
	public JSONObject convertToJson() {
		JSONObject wifiHotspotJson = null;
		
		try {
			wifiHotspotJson = new JSONObject();
			wifiHotspotJson.put("ssid", mSsid);
			wifiHotspotJson.put("bssid", mBssid);
			wifiHotspotJson.put("signal_strength", mSignalStrength);
			wifiHotspotJson.put("signal_lvl", mSignalLevel);
			wifiHotspotJson.put("seen", mLastSeen);
			wifiHotspotJson.put("has_connected", mHasConnected);
			wifiHotspotJson.put("lat", mLocationLatitude);
			wifiHotspotJson.put("lon", mLocationLongitude);
			wifiHotspotJson.put("acc", mLocationAccuracy);
			wifiHotspotJson.put("provider", mLocationProvider);
		} catch (JSONException e) {
			// Returns null rather than a partly filled object if any put throws.
			wifiHotspotJson = null;
			e.printStackTrace();
		}

		return wifiHotspotJson;
	}
	
	public static WifiHotspot convertToWifiHotspot(String jsonString) {
		WifiHotspot wifiHotspot = null;
		try {	
			JSONObject wifiHotspotJson = new JSONObject(jsonString);
			// All ten keys written by convertToJson must be present; if any is missing, the string
			// is not valid JSON, or a value has the wrong type, null is returned. Capabilities are
			// not in the JSON, so a restored hotspot reports an empty string.
			if (wifiHotspotJson.has("ssid") 
					&& wifiHotspotJson.has("bssid") 
					&& wifiHotspotJson.has("signal_strength") 
					&& wifiHotspotJson.has("signal_lvl") 
					&& wifiHotspotJson.has("seen") 
					&& wifiHotspotJson.has("has_connected") 
					&& wifiHotspotJson.has("lat") 
					&& wifiHotspotJson.has("lon") 
					&& wifiHotspotJson.has("acc") 
					&& wifiHotspotJson.has("provider"))
			{
				wifiHotspot = new WifiHotspot();	
				wifiHotspot.setSsid(wifiHotspotJson.getString("ssid"));
				wifiHotspot.setBssid(wifiHotspotJson.getString("bssid"));
				wifiHotspot.setSignalLevel(wifiHotspotJson.getInt("signal_lvl"));
				wifiHotspot.setSignalStrength(wifiHotspotJson.getInt("signal_strength"));
				wifiHotspot.setLastSeen(wifiHotspotJson.getLong("seen"));
				wifiHotspot.setHasConnected(wifiHotspotJson.getBoolean("has_connected"));
				wifiHotspot.setLocationLatitude(wifiHotspotJson.getDouble("lat"));
				wifiHotspot.setLocationLongitude(wifiHotspotJson.getDouble("lon"));
				// acc is read as a double and narrowed back to the float accuracy.
				wifiHotspot.setLocationAccuracy((float)wifiHotspotJson.getDouble("acc"));
				wifiHotspot.setLocationProvider(wifiHotspotJson.getString("provider"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wifiHotspot;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Coordinates are shown to three decimals, e.g. 51.50722 becomes 51.507.
		DecimalFormat df = new DecimalFormat("0.000");
		sb.append(mSsid)
			.append("\n").append(mBssid)
			.append("\n").append(mSignalStrength + "dBm (" + mSignalLevel + "/4)")
			.append("\n").append(df.format(mLocationLatitude) + "," + df.format(mLocationLongitude) + " (" + mLocationAccuracy + "m)")
			.append("\n").append("Seen: " + BralatroTools.utcToWordyTimestamp(mLastSeen))
			.append("\n").append("Connected: " + (mHasConnected ? "Yes" : "No"))
			.append("\n");
		
		return sb.toString();
	}
	
	public String getCapabilities() {
		return mCapabilities == null ? "" : mCapabilities;
	}
	
}
