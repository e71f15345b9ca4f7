package com.callator.mobile.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.SdkConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Identifiers of the device, the SIM and this installation. Initialize with init at startup.
 */
public final class DeviceIds {

    private static final String PREFS = "callator_ids";
    private static final String KEY_INSTALLATION = "installation_uuid";
    private static final String KEY_SHARED_INSTALLATION = "shared_installation_uuid";

    private static Context context;

    private DeviceIds() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * @return the IMEI, or null without the phone-state permission or a phone radio.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId() {
        try {
            return telephony().getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * @return the IMSI, or null without the phone-state permission or a SIM.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSubscriberId() {
        try {
            return telephony().getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getManufacturerModel() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * @return the UUID of this installation, created on first use.
     */
    public static String getInstallationUuid() {
        return getOrCreate(KEY_INSTALLATION);
    }

    /**
     * @return the installation UUID used for server sharding, created on first request.
     */
    public static String requestSharedInstallationUuid() {
        return getOrCreate(KEY_SHARED_INSTALLATION);
    }

    /**
     * @return the sharding UUID, or null while none was requested.
     */
    public static String getSharedInstallationUuid() {
        return prefs().getString(KEY_SHARED_INSTALLATION, null);
    }

    /** @return the all-zero UUID, sent where no id of this installation may be given. */
    public static String getBlankId() {
        return new UUID(0L, 0L).toString();
    }

    public static String getGroupId2() throws PackageManagerHelper.ApplicationInfoNotAvailableException {
        return new SdkConfiguration().getGroupId();
    }

    /**
     * @return the packages of the given list that are installed on the device, comma-separated;
     *         null for a null list.
     */
    public static String requestInstallationState(ArrayList<String> packageNames) {
        if (packageNames == null) {
            return null;
        }
        List<String> installed = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : packageNames) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return TextUtils2.join(installed);
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized String getOrCreate(String key) {
        String uuid = prefs().getString(key, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs().edit().putString(key, uuid).commit();
        }
        return uuid;
    }
}
