package com.callator.mobile.sdk.utils;

/**
 * Ids of the integrating application, read from its manifest meta-data.
 */
public class SdkConfiguration {

    private static final String APP_ID = "callator_app_id";
    private static final String GROUP_ID = "callator_group_id";

    public String getAppId() throws PackageManagerHelper.ApplicationInfoNotAvailableException {
        return new ManifestMetaDataReader().getStringValue(APP_ID);
    }

    public String getGroupId() throws PackageManagerHelper.ApplicationInfoNotAvailableException {
        return new ManifestMetaDataReader().getStringValue(GROUP_ID);
    }
}
