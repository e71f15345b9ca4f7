/*
 * Adds to a ConnectivityState the network operator name, read from TelephonyManager when the
 * instance is built.
 */
package com.callator.mobile.sdk.service.tracking;

import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connectivity state extended with operator name at the moment of network
 * state change and provider information
 */
public class ConnectivityStateEx extends ConnectivityState {
    
    private final String operatorName;
    
    /**
     * The implicit super() supplies the disconnected defaults.
     */
    public ConnectivityStateEx(String opName) {        
        this.operatorName = opName;
    }
    
    public ConnectivityStateEx(NetworkInfo.State ns, int type, int sybtype, String opName) {
        super(ns, type, sybtype);        
        this.operatorName = opName;
    }
    
    /**
     * The operator name is read even when NetworkInfo is null, so tm must be non-null.
     */
    public static final ConnectivityStateEx valueOf(TelephonyManager tm, NetworkInfo ni) {
        String operatorName = fetchOperatorName(tm);
        if (ni == null) {
            return new ConnectivityStateEx(operatorName);
        } else {
            return new ConnectivityStateEx(ni.getState(), ni.getType(), ni.getSubtype(), operatorName);
        }
    }

    public String getOperatorName() {
        return operatorName;
    }

    /**
     * The name is returned unchanged; GenericInfoEvent leaves out a blank one.
     */
    private static String fetchOperatorName(TelephonyManager tm) {
        String name = tm.getNetworkOperatorName();
        return name;
    }

}
