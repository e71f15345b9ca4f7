/*
 * Registers one broadcast receiver for two system Wi-Fi events and forwards each to the owning
 * WifiMonitorManager. Scan-complete events pass the fresh scan list, and network-state events pass
 * the current connection info along with the detailed state. init must run before destroy for the
 * unregister to have effect.
 */
package com.bralatro.mcc.api.wifimanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Class to hold all the listeners to monitor wifi
 *
 */
public class WifiMonitorListeners {
	private Context mContext = null;
	
	private WifiMonitorManager mWifiMonitorManager = null;
	
	private WifiMonitorBroadcastReceiver mBroadcastReceiver;
	
	public WifiMonitorListeners(Context context, WifiMonitorManager wifiMonitorManager) {
		mContext = context;
		mWifiMonitorManager = wifiMonitorManager;
	}
	
	/**
	 * The same receiver instance is registered under two filters, so a single unregisterReceiver
	 * call later removes both.
	 */
	public void init() {
		try {
			mBroadcastReceiver = new WifiMonitorBroadcastReceiver();
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	/**
	 * Errors such as the receiver never having been registered are ignored.
	 */
	public void destroy() {
		try {
			mContext.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {}
	}
	
	/**
	 * Nothing is forwarded unless ACCESS_WIFI_STATE is granted at the time each event arrives.
	 */
	private class WifiMonitorBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			int hasWifiPermission = BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
			
			if (hasWifiPermission == PackageManager.PERMISSION_GRANTED) {
				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
					mWifiMonitorManager.callbackScanResultsAvailable(manager.getScanResults());
				} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					// A missing network-info extra fails inside the try below and is logged rather
					// than forwarded.
					NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO);
					
					try {
						WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifi.getConnectionInfo();
						mWifiMonitorManager.callbackWifiNetworkStatusChanged(wifiInfo, netInfo.getDetailedState());
					} catch (Exception e) {
						BralatroLogger.getInstance().logException(this.getClass().getName(), e);
					}
				}
			}
		}
	}
}
