/*
 * Reads values from the host app's manifest meta-data, plus a few application properties, through
 * the application info cached by PackageManagerHelper. getValue is the base lookup: it turns
 * absent meta-data or an absent key into ApplicationInfoNotAvailableException, and getStringValue
 * builds on it. getBoolean checks for the key itself first. Package name and label come from a
 * context captured when the reader is constructed.
 */
package com.callator.mobile.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.utils.PackageManagerHelper.ApplicationInfoNotAvailableException;
import com.callator.mobile.utils.log.Logger2;

public class ManifestMetaDataReader {

    private final Context context = CallatorService.getApplicationContext();

    private static final String MISSING_METADATA_MESSAGE = "Meta-data property with name %s is missing in AndroidManifest.xml (read Callator SDK documentation)";

    public ManifestMetaDataReader() {
    }

    public String getStringValue(String key) throws ApplicationInfoNotAvailableException {
        try {
            // String.valueOf on a non-null meta-data value gives its toString, so an integer 5
            // becomes "5".
            return String.valueOf(getValue(key));
        } catch (Exception e) {
            throw new ApplicationInfoNotAvailableException("Can not read " + key);
        }
    }

    public Object getValue(String key) throws ApplicationInfoNotAvailableException {
        ApplicationInfo applicationInfo = PackageManagerHelper.getApplicationInfo();
        if (applicationInfo.metaData == null) {
            throw new ApplicationInfoNotAvailableException(String.format(MISSING_METADATA_MESSAGE, key));
        }
        Object value = applicationInfo.metaData.get(key);
        if (value == null) {
            throw new ApplicationInfoNotAvailableException(String.format(MISSING_METADATA_MESSAGE, key));
        }
        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue) throws ApplicationInfoNotAvailableException {
        // A missing key or missing meta-data gives defaultValue instead of an exception.
        ApplicationInfo applicationInfo = PackageManagerHelper.getApplicationInfo();
        if (applicationInfo.metaData == null || applicationInfo.metaData.get(key) == null) {
            return defaultValue;
        }
        String value = getStringValue(key);
        // Boolean.valueOf is true only for "true" in any letter case, so a value of "yes" or the
        // integer 1 reads as false.
        return value != null ? Boolean.valueOf(value) : defaultValue;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getApplicationName() throws ApplicationInfoNotAvailableException {
        ApplicationInfo applicationInfo = PackageManagerHelper.getApplicationInfo();
        return applicationInfo.name != null ? applicationInfo.name : applicationInfo.className;
    }

    public String getApplicationLabel() throws ApplicationInfoNotAvailableException {
        ApplicationInfo applicationInfo = PackageManagerHelper.getApplicationInfo();
        try {
            PackageManager packageManager = context.getPackageManager();
            // Any failure here, such as a label that is not a String and fails the cast, is logged
            // and rethrown as ApplicationInfoNotAvailableException.
            return (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            Logger2.printStackTraceIfDebuggable(e);
            throw new ApplicationInfoNotAvailableException();
        }
    }
}
