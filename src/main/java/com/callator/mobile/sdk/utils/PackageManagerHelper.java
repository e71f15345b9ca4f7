/*
 * Loads the app's ApplicationInfo, with meta-data, and its PackageInfo from the PackageManager.
 * Each is kept in a static field after its first successful lookup. init must run first, since
 * both getters read appContext. Both getters are synchronized, so concurrent first calls don't
 * query twice. A failed lookup is not remembered, and the next call tries again.
 */
package com.callator.mobile.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageManagerHelper {

    /**
     * Set only by init; a getter called before init with an empty cache throws
     * NullPointerException.
     */
    private static Context appContext;
    private static volatile ApplicationInfo cachedApplicationInfo;
    private static volatile PackageInfo cachedPackageInfo;

    public static void init(Context applicationContext) {
        appContext = applicationContext;
    }

    public static synchronized ApplicationInfo getApplicationInfo() throws ApplicationInfoNotAvailableException {
        if (cachedApplicationInfo == null) {
            // memory cache
            PackageManager packageManager = appContext.getPackageManager();
            if (packageManager != null) {
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                    // Info without meta-data is not cached, so an app with no meta-data gets
                    // ApplicationInfoNotAvailableException on every call.
                    if (applicationInfo != null && applicationInfo.metaData != null) {
                        cachedApplicationInfo = applicationInfo;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cachedApplicationInfo == null) {
                throw new ApplicationInfoNotAvailableException();
            }
        }
        return cachedApplicationInfo;
    }

    public static synchronized PackageInfo getPackageInfo() throws PackageInfoNotAvailableException {
        if (cachedPackageInfo == null) {
            // memory cache
            PackageManager packageManager = appContext.getPackageManager();
            if (packageManager != null) {
                try {
                    // Flags 0 asks for the basic package fields only.
                    PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
                    if (packageInfo != null) {
                        cachedPackageInfo = packageInfo;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cachedPackageInfo == null) {
                throw new PackageInfoNotAvailableException();
            }
        }
        return cachedPackageInfo;
    }

    public static class ApplicationInfoNotAvailableException extends Exception {
        public ApplicationInfoNotAvailableException() {
        }

        public ApplicationInfoNotAvailableException(String eMsg) {
            super(eMsg);
        }
    }

    public static class PackageInfoNotAvailableException extends Exception {
    }
}
