package com.callator.mobile.sdk.permissions;

import android.Manifest;

/**
 * Runtime permission sets the SDK checks and requests.
 */
public class CallatorPermissionConst {

    public static final String[] PHONE_STATE_PERMISSIONS = { Manifest.permission.READ_PHONE_STATE };

    public static final String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    public static final String[] SMS_PERMISSIONS = { Manifest.permission.RECEIVE_SMS };

    /** Without these no call-based trigger nor registration works. */
    public static final String[] MANDATORY_PERMISSIONS = PHONE_STATE_PERMISSIONS;

    public static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECEIVE_SMS };
}
