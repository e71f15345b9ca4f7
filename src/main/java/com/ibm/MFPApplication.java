package com.ibm;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's Application class: keeps the shared preferences that the Callator plugin writes to.
 */
public class MFPApplication extends Application {

    public static SharedPreferences a;

    @Override
    public void onCreate() {
        super.onCreate();
        a = PreferenceManager.getDefaultSharedPreferences(this);
    }
}
