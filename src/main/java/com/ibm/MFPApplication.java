package com.ibm;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.callator.mobile.sdk.CallatorService;

/**
 * The app's Application class: keeps the shared preferences that the Callator plugin writes to and
 * initializes the ad SDK.
 */
public class MFPApplication extends Application {

    public static SharedPreferences a;

    @Override
    public void onCreate() {
        super.onCreate();
        a = PreferenceManager.getDefaultSharedPreferences(this);
        CallatorService.init(this);
    }
}
