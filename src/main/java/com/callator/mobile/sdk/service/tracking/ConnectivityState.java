/*
 * Condenses an Android NetworkInfo into one of six coarse states and also keeps the raw network
 * state, type and subtype. valueOf builds an instance and the constructor resolves the coarse
 * State once. Equality and hashing compare only that State, so a change of category is detected
 * while subtype differences are ignored.
 */
package com.callator.mobile.sdk.service.tracking;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.callator.mobile.utils.DeviceInfo;

public class ConnectivityState {
    
    public enum State {
        CONNECTED_MOBILE_2G,
        CONNECTED_MOBILE_3G,
        CONNECTED_MOBILE_4G,
        CONNECTED_WIFI,
        CONNECTED_OTHER,        
        DISCONNECTED        
    }
    
    private State state;
    private NetworkInfo.State networkState;
    private int type;
    private int subtype;

    private static final int SUBTYPE_LEGACY_2G = 16; // NETWORK_TYPE_GSM
    private static final int SUBTYPE_3G = 17; // NETWORK_TYPE_TD_SCDMA
    private static final int SUBTYPE_4G = 18; // NETWORK_TYPE_IWLAN
    
    /**
     * Used when no NetworkInfo is available: DISCONNECTED, with UNKNOWN network state, type 8 and
     * subtype 0.
     */
    public ConnectivityState() {
        state = State.DISCONNECTED; 
        networkState = NetworkInfo.State.UNKNOWN; 
        type = 8;
        subtype = 0;
    }
    
    /**
     * ns must be non-null, because resolveState calls equals on it.
     */
    protected ConnectivityState(NetworkInfo.State ns, int type, int sybtype) {
        this.networkState = ns;
        this.type = type;
        this.subtype = sybtype;
        this.state = resolveState(ns, type, sybtype);
    }
    
    /**
     * A null NetworkInfo gives the disconnected defaults.
     */
    public static final ConnectivityState valueOf(NetworkInfo ni) {
        if (ni == null) {
            return new ConnectivityState();
        } else {
            return new ConnectivityState(ni.getState(), ni.getType(), ni.getSubtype());
        }
    }
    public State getState() {
        return state;
    }

    public NetworkInfo.State getNetworkState() {
        return networkState;
    }

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    private State resolveState(NetworkInfo.State state, int type, int subtype) {
        State connectivityState = State.DISCONNECTED;
        // Only CONNECTED counts; CONNECTING, SUSPENDED and the rest resolve to DISCONNECTED
        // whatever the type. WiFi is tested first, and a connected type that
        // DeviceInfo.isMobileType rejects becomes CONNECTED_OTHER.
        if (state.equals(NetworkInfo.State.CONNECTED)) {    
            if (type == ConnectivityManager.TYPE_WIFI) {
                connectivityState = State.CONNECTED_WIFI;
            } else {
                if (DeviceInfo.isMobileType(type)) {
                    connectivityState = mapSubtypeToState(subtype);
                } else {
                    connectivityState = State.CONNECTED_OTHER;
                }
            }
        }
        return connectivityState;
    }

    /**
     * For example, a mobile connection with subtype NETWORK_TYPE_LTE resolves to
     * CONNECTED_MOBILE_4G, and one with HSPA to CONNECTED_MOBILE_3G.
     */
    private State mapSubtypeToState(int subtype2) {
        State connectivityState;
        switch (subtype2) {        
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_EVDO_B: 
        case SUBTYPE_3G:           
            connectivityState = State.CONNECTED_MOBILE_3G;            
            break;
        case TelephonyManager.NETWORK_TYPE_LTE:
        case SUBTYPE_4G:
            connectivityState = State.CONNECTED_MOBILE_4G;            
            break;
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case SUBTYPE_LEGACY_2G:
        case TelephonyManager.NETWORK_TYPE_IDEN:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            connectivityState = State.CONNECTED_MOBILE_2G;            
            break;
        // Any unlisted subtype, such as 0, is reported as 2G.
        default:
            connectivityState = State.CONNECTED_MOBILE_2G;
            break;
        }
        return connectivityState;
    }
    
    /**
     * Only state is hashed (31 plus the enum's hash), which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((state == null) ? 0 : state.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ConnectivityState other = (ConnectivityState) obj;
        if (state != other.state)
            return false;
        return true;
    }
}
