package com.callator.mobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state of the device.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * @return true for the ConnectivityManager types of mobile data connections.
     */
    public static boolean isMobileNetworkType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return true;
            default:
                return false;
        }
    }

    public static boolean isMobileType(int type) {
        return isMobileNetworkType(type);
    }

    /**
     * @return the active network, or null when there is none.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @return the network the device is using now, or null when there is none.
     */
    public static NetworkInfo getNetworkType(Context context) {
        return getActiveNetworkInfo(context);
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }
}
