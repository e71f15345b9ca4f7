package com.callator.mobile.features.cellinfo;

import android.telephony.TelephonyManager;

/**
 * Radio families of the serving cell, as TelephonyManager network types.
 */
public final class NetworkType {

    public static final int GSM = TelephonyManager.NETWORK_TYPE_GSM;
    public static final int UMTS = TelephonyManager.NETWORK_TYPE_UMTS;
    public static final int CDMA = TelephonyManager.NETWORK_TYPE_CDMA;
    public static final int LTE = TelephonyManager.NETWORK_TYPE_LTE;

    private NetworkType() {
    }

    /**
     * The network type Android reports may lag behind the cell that is actually serving; returns
     * it when it belongs to the family of that cell, otherwise the family itself.
     */
    public static int fixAndroidNetworkTypeIfNeeded(int androidType, int family) {
        return familyOf(androidType) == family ? androidType : family;
    }

    private static int familyOf(int androidType) {
        switch (androidType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return GSM;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return UMTS;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return CDMA;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return LTE;
            default:
                return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }
}
