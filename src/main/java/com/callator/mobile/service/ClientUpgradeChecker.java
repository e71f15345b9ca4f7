package com.callator.mobile.service;

import android.content.Context;

import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.soap.element.ClientUpgradeDetailsElement;

/**
 * Tells whether the server offered a client version newer than the installed one.
 */
public class ClientUpgradeChecker {

    private final ClientUpgradeDetailsElement details;

    public ClientUpgradeChecker(Context context) {
        details = new CommonSettingsDao(context).getClientUpgradeDetials();
    }

    public boolean isUpgradeAvailable() {
        try {
            return details.getDownloadUrl() != null && new VersionComparator()
                    .isNewerVersion(PackageManagerHelper.getPackageInfo().versionName, details.getVersion());
        } catch (PackageManagerHelper.PackageInfoNotAvailableException e) {
            return false;
        }
    }

    public String getUpgradeVersion() {
        return details.getVersion();
    }

    public String getUpgradeUrl() {
        return details.getDownloadUrl();
    }
}
