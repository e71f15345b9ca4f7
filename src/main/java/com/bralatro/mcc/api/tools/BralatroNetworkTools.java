package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;

/**
 * Static helpers for the connectivity and telephony state. Each returns false / UNKNOWN / null
 * when the state cannot be read (e.g. a permission is missing).
 */
@SuppressWarnings("deprecation")
public final class BralatroNetworkTools {

    private BralatroNetworkTools() {
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The radio technology of the serving network; the debug technology override wins. */
    public static int getNetworkType(Context context, TelephonyManager telephonyManager) {
        if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_TECHNOLOGY != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            return MccServiceSettings.OVERRIDE_TECHNOLOGY;
        }
        try {
            return telephonyManager.getNetworkType();
        } catch (Exception e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    private static NetworkInfo networkInfo(Context context, int type) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return (type < 0) ? cm.getActiveNetworkInfo() : cm.getNetworkInfo(type);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isConnected(Context context, int type) {
        NetworkInfo info = networkInfo(context, type);
        return info != null && info.isConnected();
    }

    /** The network type of the connected mobile data link, else NETWORK_TYPE_UNKNOWN. */
    public static int getMobileDataConnectionType(Context context) {
        NetworkInfo info = networkInfo(context, ConnectivityManager.TYPE_MOBILE);
        return (info != null && info.isConnected()) ? info.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileDataConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean hasDataConnection(Context context) {
        return isConnected(context, -1);
    }

    public static boolean isWifiEnabled(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm != null && wm.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSimPresent(Context context) {
        return getTelephonyManager(context).getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** Reads the platform's (hidden) isWifiCallingAvailable; false when it cannot be called. */
    public static boolean isWifiCallingActive(TelephonyManager telephonyManager) {
        try {
            return BralatroTools.callBooleanMethodThroughReflection(telephonyManager, "isWifiCallingAvailable");
        } catch (Exception e) {
            return false;
        }
    }

    /** The APN of the mobile data connection, or null. */
    public static String getApnName(Context context) {
        NetworkInfo info = networkInfo(context, ConnectivityManager.TYPE_MOBILE);
        return (info == null) ? null : info.getExtraInfo();
    }
}
