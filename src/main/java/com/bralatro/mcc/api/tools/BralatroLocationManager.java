package com.bralatro.mcc.api.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Requests location updates from the GPS and/or network provider for a limited time and passes
 * them to a BralatroLocationManagerListener.
 */
public class BralatroLocationManager implements LocationListener {

    /** Provider mask bits of refreshLocation. */
    private static final int PROVIDER_GPS = 1;
    private static final int PROVIDER_NETWORK = 2;

    /** A newer fix replaces an older one unless it is this much less accurate (m)... */
    private static final float ACCURACY_TOLERANCE = 25.0F;
    /** ...and the older one is no older than this (ms); navigation wants fresher fixes. */
    private static final long MAX_AGE = 300000L;
    private static final long MAX_AGE_FOR_NAVIGATION = 10000L;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BralatroLocationManagerListener mListener;
    private boolean mRefreshing = false;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            stopLocationRefresh();
            if (mListener != null) {
                mListener.locationManagerTimedOut(BralatroLocationManager.this);
            }
        }
    };

    private final java.util.Map<String, Boolean> mProviderStates = new java.util.HashMap<String, Boolean>();

    public BralatroLocationManager(Context context) {
        mContext = context;
    }

    public void setListener(BralatroLocationManagerListener listener) {
        mListener = listener;
    }

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private static boolean granted(Context context, String permission) {
        return BralatroTools.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts updates from the providers in the mask (1 GPS, 2 network, 3 both). They stop after
     * timeoutMs, reported by locationManagerTimedOut; 0 keeps them running until stopped.
     */
    public synchronized void refreshLocation(long timeoutMs, int providers) {
        stopLocationRefresh();
        LocationManager lm = locationManager();
        try {
            if ((providers & PROVIDER_GPS) != 0 && granted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
                mRefreshing = true;
            }
            if ((providers & PROVIDER_NETWORK) != 0 && (granted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || granted(mContext, Manifest.permission.ACCESS_FINE_LOCATION))) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
                mRefreshing = true;
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        if (mRefreshing && timeoutMs > 0) {
            mHandler.postDelayed(mTimeout, timeoutMs);
        }
    }

    public synchronized void stopLocationRefresh() {
        mHandler.removeCallbacks(mTimeout);
        if (mRefreshing) {
            mRefreshing = false;
            try {
                locationManager().removeUpdates(this);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    public void shutdown() {
        stopLocationRefresh();
        mListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            mListener.locationManagerLocationUpdated(this, location);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        providerStateChanged(provider, true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        providerStateChanged(provider, false);
    }

    /**
     * Tells the listener of a real change only: the platform also reports the current state when
     * updates are requested, and listeners request updates again on a change.
     */
    private void providerStateChanged(String provider, boolean enabled) {
        Boolean known = mProviderStates.put(provider, enabled);
        if (known != null && known != enabled && mListener != null) {
            mListener.locationManagerProviderStateChanged(this, provider, enabled);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /** The better of the last known GPS and network locations, or null. */
    public static Location getLastKnownLocation(Context context) {
        Location gps = null;
        Location network = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (granted(context, Manifest.permission.ACCESS_FINE_LOCATION) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                network = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
            BralatroTools.logException(BralatroLocationManager.class.getName(), e);
        }
        return (compareLocations(gps, network) == 1) ? network : gps;
    }

    /**
     * -1 when both are null, 0 when the first is the better, 1 when the second is: the second
     * wins when it is newer and either not more than 25 m less accurate or newer by more than
     * maxAge.
     */
    private static int compare(Location first, Location second, long maxAge) {
        if (first == null) {
            return (second == null) ? -1 : 1;
        }
        if (second == null) {
            return 0;
        }
        long deltaT = second.getTime() - first.getTime();
        float deltaAccuracy = second.getAccuracy() - first.getAccuracy();
        return (deltaT > 0 && (deltaAccuracy < ACCURACY_TOLERANCE || deltaT > maxAge)) ? 1 : 0;
    }

    public static int compareLocations(Location first, Location second) {
        return compare(first, second, MAX_AGE);
    }

    public static int compareLocationsForNavigation(Location first, Location second) {
        return compare(first, second, MAX_AGE_FOR_NAVIGATION);
    }
}
