package com.callator.mobile.configuration;

import android.text.TextUtils;

import com.callator.mobile.utils.log.CallatorLogLevel;

/**
 * Settings of the SDK's behaviour (log level, schedules, retries, screen options).
 */
public class AppConfig extends Configuration {

    private static AppConfig instance;

    private AppConfig() {
        super("app");
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Reads "log_level" through getProperties(): the logged getters would call back into the
     * logger that asks for this level.
     */
    public CallatorLogLevel getLogLevel(CallatorLogLevel defaultLevel) {
        return CallatorLogLevel.valueOf(getProperties().getProperty("log_level"), defaultLevel);
    }

    public String getString(String key) {
        return getProperty2(key);
    }

    public int getInt(String key) {
        return getIntProperty(key);
    }

    public int getInt(String key, int defaultValue) {
        return getIntPropertyOrDefault(key, defaultValue);
    }

    /**
     * @return the value, or null when it is not set.
     */
    public Integer getInteger(String key) {
        String value = getProperty2(key);
        return TextUtils.isEmpty(value) ? null : Integer.valueOf(value);
    }

    public boolean isOptoutButtonEnabled() {
        return getBooleanProperty("optout_button_enabled", false);
    }

    public boolean isShowTCs() {
        return getBooleanProperty("show_tcs", false);
    }

    public boolean isTermsAndConditionsEnabled() {
        return getBooleanProperty("terms_and_conditions_enabled", false);
    }
}
