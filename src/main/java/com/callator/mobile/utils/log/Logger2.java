/*
 * Routes tagged messages to android.util.Log, dropping those outside the configured level and
 * marking the rest with build, SDK and app identifiers. Every log method goes through isLoggable,
 * whose first call triggers ensureInitialized to build the shared static fields; the level is then
 * read once from AppConfig and cached. Messages pass through decorateMessage, which caps their
 * length and appends the identifier suffix. printStackTraceIfDebuggable works apart from the level
 * and checks only the application's debuggable flag.
 */
package com.callator.mobile.utils.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.SdkConfiguration;

/**
 * Logger2 - Wrapper for Android log utility.
 * Initialize with Logger2.setContext at startup.
 */
public class Logger2 {
    /** Version of the SDK */
    private static final String VERSION_FOR_BUILD_INFO = "3.0.30.4";

    /**
     * Messages of this length or longer are cut to it before the suffix is added, so the final
     * logged text can be longer than this.
     */
    private static final int MAX_MESSAGE_LENGTH = 3800;
    private static Context appContext;

    private static String buildInfo;
    private static String sdkInfo;
    private static String extraInfo;
    private static SdkConfiguration sdkConfiguration;
    private static boolean initialized = false;
    
    /**
     * Current logger level.
     */
    private static CallatorLogLevel logLevel = null;
    
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * The flag is set before the fields are built, so the block runs at most once even if a later
     * step in it throws. Synchronized so that concurrent first log calls do not build the fields
     * twice. Fields left null show as "..." through valueOrPlaceholder.
     */
    private synchronized static void ensureInitialized() {
        if (!initialized) {
            initialized = true;
            sdkConfiguration = new SdkConfiguration();
            buildInfo = String.format("%s_%s_%s", VERSION_FOR_BUILD_INFO, "release",
                    "Tue Jan 30 11:04:50 UTC 2018");
            sdkInfo = String.format("%s_%s", ConfigurationManager.getInstance().getName(),
                    ConfigurationManager.getInstance().getVersion());
        }
    }
    
    public static void info(String tag, String msg) {
        if (msg != null && isLoggable(CallatorLogLevel.INFO)) {
            Log.i(tag, decorateMessage(msg));
        }
    }

    public static void infoWithThrowable(String tag, String msg, Throwable e) {
    	if (msg != null && isLoggable(CallatorLogLevel.INFO)) {
    		Log.i(tag, decorateMessage(msg), e);
    	}
    }

    public static void warn(String tag, String msg) {
        if (msg != null && isLoggable(CallatorLogLevel.WARNING)) {
            Log.w(tag, decorateMessage(msg));
        }
    }

    public static void warnWithThrowable(String tag, String msg, Throwable e) {
        if (msg != null && isLoggable(CallatorLogLevel.WARNING)) {
            Log.w(tag, decorateMessage(msg), e);
        }
    }

    public static void error(String tag, String msg) {
        if (msg != null && isLoggable(CallatorLogLevel.ERROR)) {
            Log.e(tag, decorateMessage(msg));
        }
    }

    public static void errorWithThrowable(String tag, String msg,
                                          Throwable e) {
        // Unlike the other methods, this one logs even with a null message, substituting "No
        // message" so the throwable is still recorded.
        if (isLoggable(CallatorLogLevel.ERROR)) {
            if (msg == null) {
                Log.e(tag, decorateMessage("No message"), e);
            } else {
                Log.e(tag, decorateMessage(msg), e);
            }
        }
    }

    public static void debug(String tag, String msg) {
        if (msg != null && isLoggable(CallatorLogLevel.DEBUG)) {
            Log.d(tag, decorateMessage(msg));
        }
    }
    
    private static String decorateMessage(final String msg) {
        String result = msg;
        // An empty message is returned as is, with no suffix.
        if (!TextUtils.isEmpty(msg)) {
            // Example: a 5000-character message keeps its first 3800 characters, while a
            // 3800-character one is unchanged by the substring.
            if (msg.length() >= MAX_MESSAGE_LENGTH) {
                result = result.substring(0, MAX_MESSAGE_LENGTH);
            }
            String appId = "APPID?";
            // If application info is unavailable, the "APPID?" fallback stays in the suffix
            // instead of failing the log call.
            try {
                appId = sdkConfiguration.getAppId();
            } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
            }
            // The suffix reads " #:S_<buildInfo>@C_<sdkInfo>@<appId>", where sdkInfo is the
            // configuration name and version joined by an underscore.
            result += String.format(" #:S_%s@C_%s@%s", valueOrPlaceholder(buildInfo),
                    valueOrPlaceholder(sdkInfo), appId);
        }
        return result;
    }

    private static String valueOrPlaceholder(String str) {
        return TextUtils.isEmpty(str) ? "..." : str;
    }
    
    /**
     * Gets a log level set for logging.
     * Lazily loads log level from AppConfig if not yet loaded.
     * 
     * @return Log level set for logging.
     */
    private static CallatorLogLevel getLogLevel() {
    	
    	// Loaded once and cached, so later configuration changes are not seen by the logger. OFF
    	// is passed as the default for AppConfig to fall back on.
    	if (logLevel == null) {
        
    		logLevel = AppConfig.getInstance().getLogLevel(CallatorLogLevel.OFF);
    	}
    	
    	return logLevel;
    }
    
    /**
     * Check, if a message should be logged. 
     * The message is only logged, if a scope of current log level is wide enough to
     * encapsulate passed log level, and if log level doesn't equal to OFF.
     * 
     * @param logLevel Log level used to log a message.
     * @return <code>true</code> if a message should be logged.
     */
    private static boolean isLoggable(CallatorLogLevel logLevel) {
    	
    	ensureInitialized();
    	
    	// Example: with WARNING (2) configured, an INFO (1) message passes because 2 >= 1, while
    	// DEBUG (4) fails. OFF is excluded explicitly, although its value 0 would already fail
    	// against every level above it.
    	return (!CallatorLogLevel.OFF.equals(getLogLevel()) && getLogLevel().isWiderScopeThan(logLevel));
    }

    public static void printStackTraceIfDebuggable(Exception e) {
        boolean isDebug = false;
        try {
            // When application info is unavailable, isDebug stays false and nothing is printed.
            int currentFlags = PackageManagerHelper.getApplicationInfo().flags;
            isDebug = (currentFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException notAvailable) {
        }
        if (isDebug) {
            e.printStackTrace();
        }
    }
}
