package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.net.TrafficStats;

/**
 * Byte counters of android.net.TrafficStats. Values are TrafficStats.UNSUPPORTED (-1) where the
 * device does not count.
 */
public final class BralatroTrafficStats {

    private BralatroTrafficStats() {
    }

    public static long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    public static long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    public static long getMobileRxBytes() {
        return TrafficStats.getMobileRxBytes();
    }

    public static long getMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }

    /** {received, transmitted} bytes of the uid. */
    public static long[] getUidRxTxBytes(int uid) {
        return new long[] {TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid)};
    }

    /** The uid of an installed package, or -1. */
    public static int getUidForPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (Exception e) {
            return -1;
        }
    }
}
