package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.Route;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the whole library: logging through BralatroLogger, a wall clock
 * corrected by the server time offset, device/SIM identity, permission checks, local broadcasts,
 * text/hash encoding and reflection-based readings of radio values.
 */
public final class BralatroTools {

    private static final String KEY_UTC_REALTIME_OFFSET = "utc_realtime_offset";

    /** Server time minus device time in ms, as returned by the time-sync request. */
    private static long mUtcRealtimeOffset = 0;

    private BralatroTools() {
    }

    /* LOGGING */

    public static void log(String tag, String message) {
        BralatroLogger.getInstance().log(tag, message);
    }

    public static void log(String tag, List<String> message) {
        BralatroLogger.getInstance().log(tag, message);
    }

    public static void logInfo(String tag, String message) {
        BralatroLogger.getInstance().logInfo(tag, message);
    }

    public static void logWarning(String tag, String message) {
        BralatroLogger.getInstance().logWarning(tag, message);
    }

    public static void logError(String tag, String message) {
        BralatroLogger.getInstance().logError(tag, message);
    }

    public static void logException(String tag, Throwable throwable) {
        BralatroLogger.getInstance().logException(tag, throwable);
    }

    /* TIME */

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + mUtcRealtimeOffset;
    }

    public static void updateUtcRealtimeOffset(long offsetMs, Context context) {
        mUtcRealtimeOffset = offsetMs;
        context.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putLong(KEY_UTC_REALTIME_OFFSET, offsetMs).apply();
    }

    public static void loadUtcRealtimeOffsetFromSharedPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mUtcRealtimeOffset = preferences.getLong(KEY_UTC_REALTIME_OFFSET, 0);
    }

    private static String format(String pattern, long utcMs) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(utcMs));
    }

    public static String utcToTimestamp(long utcMs) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", utcMs);
    }

    public static String utcToPrettyTimestamp(long utcMs) {
        return format("dd MMM yyyy HH:mm:ss", utcMs);
    }

    /** Date and time without spaces or colons, usable in a file name. */
    public static String utcToSafeTimestamp(long utcMs) {
        return format("yyyyMMdd_HHmmss", utcMs);
    }

    public static String utcToWordyTimestamp(long utcMs) {
        return format("EEEE d MMMM yyyy 'at' HH:mm", utcMs);
    }

    /** A duration as hh:mm:ss (hours may exceed 24). */
    public static String ageToDigitString(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** The first time after now that is a whole multiple of the interval. */
    public static long syncTime(long now, long interval) {
        return (interval <= 0) ? now : (now - (now % interval) + interval);
    }

    /* DEVICE, SIM AND NETWORK IDENTITY */

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return (Build.VERSION.SDK_INT >= 26) ? tm.getImei() : tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSimSerialNumber(Context context) {
        try {
            return telephony(context).getSimSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSimMccMncString(Context context) {
        return telephony(context).getSimOperator();
    }

    public static String getNetworkMccMncString(Context context) {
        return telephony(context).getNetworkOperator();
    }

    /** Splits "MCCMNC" into {mcc, mnc}; both are empty when the code is too short. */
    private static String[] splitMccMnc(String mccMnc) {
        if (mccMnc == null || mccMnc.length() < 4) {
            return new String[] {"", ""};
        }
        return new String[] {mccMnc.substring(0, 3), mccMnc.substring(3)};
    }

    public static String[] getSimMccMnc(Context context) {
        return splitMccMnc(getSimMccMncString(context));
    }

    private static int[] toInts(String[] mccMnc) {
        int[] result = new int[] {0, 0};
        for (int i = 0; i < 2; i++) {
            try {
                result[i] = Integer.parseInt(mccMnc[i]);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    public static int[] getSimMccMncInt(Context context) {
        return toInts(getSimMccMnc(context));
    }

    public static int[] getNetworkMccMncInt(Context context) {
        return toInts(splitMccMnc(getNetworkMccMncString(context)));
    }

    @SuppressWarnings("deprecation")
    public static int getSimSlotCount(Context context) {
        return (Build.VERSION.SDK_INT >= 23) ? telephony(context).getPhoneCount() : 1;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The radio log buffer, or null when it cannot be read. */
    public static ArrayList<String> getDeviceRadioLog() {
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-b", "radio", "-d"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ArrayList<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            return lines;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppName(Context context, String fallback) {
        try {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Exception e) {
            return fallback;
        }
    }

    private static PackageInfo packageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getBaseAppVersion(Context context) {
        try {
            return packageInfo(context).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static int getBaseAppVersionCode(Context context) {
        try {
            return packageInfo(context).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /* DEVICE STATE */

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static boolean inAirplaneMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /* TEXT AND ENCODING */

    public static String makeXmlSafe(String text) {
        return Route.makeXmlSafe(text);
    }

    /** Keeps only digits, '-' and '.', so the result can be parsed as a number. */
    public static String cleanNumericString(String text) {
        return (text == null) ? "" : text.replaceAll("[^0-9.\\-]", "");
    }

    public static double round(double value, int places) {
        double factor = Math.pow(10, places);
        return Math.round(value * factor) / factor;
    }

    /** Quad key of a map tile (one digit per zoom level, most significant first). */
    public static String tileXYToQuadKey(int x, int y, int zoom) {
        StringBuilder quadKey = new StringBuilder();
        for (int i = zoom; i > 0; i--) {
            int mask = 1 << (i - 1);
            int digit = ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0);
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5Hash(String text) {
        return bytesToHex(digest("MD5", text));
    }

    public static byte[] sha256HashInBytes(String text) {
        return digest("SHA-256", text);
    }

    public static String bytesToBase64(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    public static String stringToBase64(String text) {
        try {
            return bytesToBase64(text.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /* REFLECTION AND SIGNAL CONVERSION (Integer.MAX_VALUE means unavailable) */

    private static int inRange(Object value, int min, int max) {
        if (value instanceof Number) {
            int v = ((Number) value).intValue();
            if (v >= min && v <= max) {
                return v;
            }
        }
        return Integer.MAX_VALUE;
    }

    public static int callMethodThroughReflection(Object target, String methodName, int min, int max) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return inRange(method.invoke(target), min, max);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    public static int callMethodsThroughReflection(Object target, String[] methodNames, int min, int max) {
        for (String methodName : methodNames) {
            int value = callMethodThroughReflection(target, methodName, min, max);
            if (value != Integer.MAX_VALUE) {
                return value;
            }
        }
        return Integer.MAX_VALUE;
    }

    public static boolean callBooleanMethodThroughReflection(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        return (Boolean) method.invoke(target);
    }

    public static int getIntValueThroughReflection(Object target, String fieldName, int min, int max) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return inRange(field.get(target), min, max);
            } catch (NoSuchFieldException e) {
            } catch (Exception e) {
                break;
            }
        }
        return Integer.MAX_VALUE;
    }

    /** GSM ASU (0..31, 99 = unknown) to dBm; unknown gives -1. */
    public static int gsmSignalStrengthToDbm(int asu) {
        return (asu == 99) ? -1 : -113 + 2 * asu;
    }

    /** Bars (0..maxBars) spread linearly over the GSM range -113..-51 dBm. */
    public static int gsmSignalBarsToDbm(int bars, int maxBars) {
        return -113 + (62 * Math.max(0, Math.min(bars, maxBars))) / Math.max(1, maxBars);
    }
}
