/*
 * Holds one Wi-Fi scan entry: bssid, ssid, signal level, frequency, a coarse security label and
 * whether it is the connected network. It is built from a ScanResult or copied from another entry,
 * and is serialised to JSON with all six fields.
 */
package com.bralatro.mcc.api.types;

import android.net.wifi.ScanResult;

import java.io.Serializable;

import org.json.JSONObject;

public class WifiScan implements Serializable {

    private static final long serialVersionUID = -789402996533633425L;
    
    public String mBssid;
    public String mSsid;
    public int mSignal;
    public int mFreq;
    public String mSecurity = "unknown";
    public boolean mIsConnected = false;
    
    public WifiScan() {
    }
    
    public WifiScan(ScanResult scanResult, boolean isConnected) {
        mBssid = scanResult.BSSID;
        mSsid = scanResult.SSID;
        mSignal = scanResult.level;
        mFreq = scanResult.frequency;
        // WPA is checked first, so capabilities naming both WPA and WEP give "wpa", and anything
        // naming neither counts as "open". Null capabilities leave "unknown".
        if (scanResult.capabilities != null) {
            if (scanResult.capabilities.contains("WPA")) {
                mSecurity = "wpa";
            } else if (scanResult.capabilities.contains("WEP")) {
                mSecurity = "wep";
            } else {
                mSecurity = "open";
            }
        }
        mIsConnected = isConnected;
    }
    
    public WifiScan(WifiScan wifiScan) {
        mBssid = wifiScan.mBssid;
        mSsid = wifiScan.mSsid;
        mFreq = wifiScan.mFreq;
        mSignal = wifiScan.mSignal;
        mSecurity = wifiScan.mSecurity;
        mIsConnected = wifiScan.mIsConnected;
    }
    
    @Override
    public String toString() {
        return toPrintableString();
    }
    
    public String toPrintableString() {
        String returnString = "";
        
        return returnString;
    }
    
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {

            json.put("signal", mSignal);
            json.put("frequency_band", mFreq);
            json.put("bssid", mBssid);
            json.put("ssid", mSsid);
            json.put("security", mSecurity);
            json.put("is_connected", mIsConnected);
        } catch (Exception ignore) {}
        return json;
    }
    
}
