/*
 * Joins a Wi-Fi network by building a WifiConfiguration from an SSID and a capabilities string,
 * adding it through WifiManager, and then switching the device onto the saved entry whose SSID
 * matches. Every entry point runs the same steps: check both Wi-Fi state permissions, pick WEP,
 * WPA or open key settings, add the network, search the configured list, then disconnect, enable
 * and reconnect. Each returns false when a permission is missing, when no saved entry matches, or
 * when any call throws; a thrown exception is logged.
 */
package com.bralatro.mcc.api.wifimanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.List;

public class BralatroWifiTools {

	/**
	 * Passes an empty capabilities string and a null password, so neither the WEP nor the WPA
	 * branch in connectToWifi is taken and the hotspot is always configured as an open network,
	 * whatever its own getCapabilities() reports.
	 */
	public static boolean attemptToConnect(Context applicationContext, WifiHotspot wifiHotspot) {
		return connectToWifi(applicationContext, wifiHotspot.getSsid(), "", null);
	}
	
	public static boolean attemptToConnect(Context applicationContext, ScanResult scanResult) {
		return attemptToConnect(applicationContext, scanResult, null);
	}

	/**
	 * True means a reconnect was requested on a matching saved network, not that the link came up;
	 * a WPA scan result with a wrong password still returns true.
	 */
	public static boolean attemptToConnect(Context applicationContext, ScanResult scanResult, String password) {
		try {
			if (BralatroTools.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
					&& BralatroTools.checkSelfPermission(applicationContext, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {

				WifiConfiguration wifiConfig = new WifiConfiguration();
				// The SSID is wrapped in double quotes here, and the same quoted form is what
				// saved entries are compared against below.
				wifiConfig.SSID = "\"" + scanResult.SSID + "\"";

				if (scanResult.capabilities.contains("WEP")) {
					wifiConfig.wepKeys[0] = "\"" + password + "\"";
					wifiConfig.wepTxKeyIndex = 0;
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				} else if (scanResult.capabilities.contains("WPA")) {
					wifiConfig.preSharedKey = "\"" + password + "\"";
				} else {
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				}

				WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
				wifiManager.addNetwork(wifiConfig);

				List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
				// The id returned by addNetwork is not used; the saved list is searched instead,
				// and the first entry whose quoted SSID matches is enabled, which may be an older
				// saved profile with the same name.
				for (WifiConfiguration i : list) {
					if (i.SSID != null && i.SSID.equals("\"" + scanResult.SSID + "\"")) {
						wifiManager.disconnect();
						// Passing true to enableNetwork disables the other configured networks, so
						// the reconnect that follows targets this one.
						wifiManager.enableNetwork(i.networkId, true);
						wifiManager.reconnect();

						return true;
					}
				}
			}
		} catch (Exception e) {
			BralatroTools.logException("BralatroWifiTools", e);
		}

		return false;
	}

    private static boolean connectToWifi(Context applicationContext, String ssid, String capabilities, String password) {
        try {
            if (BralatroTools.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                    && BralatroTools.checkSelfPermission(applicationContext, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {

                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = "\"" + ssid + "\"";

                if (capabilities.contains("WEP")) {
                    wifiConfig.wepKeys[0] = "\"" + password + "\"";
                    wifiConfig.wepTxKeyIndex = 0;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                } else if (capabilities.contains("WPA")) {
                    wifiConfig.preSharedKey = "\"" + password + "\"";
                } else {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }

                WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
                wifiManager.addNetwork(wifiConfig);

                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration i : list) {
                    if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(i.networkId, true);
                        wifiManager.reconnect();

                        return true;
                    }
                }
            }
        } catch (Exception e) {
            BralatroTools.logException("BralatroWifiTools", e);
        }

        return false;
    }

}
