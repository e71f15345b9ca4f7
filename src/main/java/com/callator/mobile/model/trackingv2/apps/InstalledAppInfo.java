package com.callator.mobile.model.trackingv2.apps;

/**
 * An application installed on the device.
 */
public class InstalledAppInfo {

    private String name;
    private String packageName;
    private String version;
    private String installDate;

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** @param installDate ISO 8601 in UTC */
    public void setInstallDate(String installDate) {
        this.installDate = installDate;
    }
}
