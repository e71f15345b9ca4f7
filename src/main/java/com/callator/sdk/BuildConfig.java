package com.callator.sdk;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String PACKAGE_NAME = "com.callator.sdk";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
    public static final int VERSION_CODE = 3003004;
    public static final String VERSION_NAME = "3.0.30.4";
    public static final String BUILD_TIME = "Tue Jan 30 11:04:50 UTC 2018";
}
