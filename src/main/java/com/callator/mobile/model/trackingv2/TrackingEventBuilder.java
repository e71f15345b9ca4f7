package com.callator.mobile.model.trackingv2;

import android.content.Context;

import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.SdkConfiguration;
import com.callator.mobile.utils.DateUtils;

import java.util.Date;

/**
 * Builds an empty tracking v2 payload for this application.
 */
public class TrackingEventBuilder {

    private static final String SDK_VERSION = "3.0.30.4";

    public TrackingPayload createTrackingEvent(Context context, Date now)
            throws PackageManagerHelper.PackageInfoNotAvailableException,
            PackageManagerHelper.ApplicationInfoNotAvailableException {
        return new TrackingPayload(new SdkConfiguration().getAppId(), context.getPackageName(),
                PackageManagerHelper.getPackageInfo().versionName, SDK_VERSION, DateUtils.toIsoString(now));
    }
}
