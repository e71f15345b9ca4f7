package com.callator.mobile.model.trackingv2.apps;

import com.callator.mobile.model.trackingv2.TrackingEvent;

import java.util.List;

/**
 * Tracking event listing the applications installed on the device.
 */
public class InstalledAppsUploader extends TrackingEvent {

    private List<InstalledAppInfo> installedApps;

    public void setInstalledApps(List<InstalledAppInfo> installedApps) {
        this.installedApps = installedApps;
    }

    @Override
    public String getFormType() {
        return "installed_apps";
    }
}
