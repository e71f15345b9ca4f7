/*
 * Tracking event named after the coarse State of a ConnectivityState, reporting that state's raw
 * network state, type and subtype as parameters.
 */
package com.callator.mobile.sdk.service.tracking;

import java.util.HashMap;
import java.util.Map;

public class ConnectivityEvent extends AbsTrackingEvent {

    private static final String STATE_KEY = "State";
    private static final String TYPE_KEY = "Type";
    private static final String SUBTYPE_KEY = "Subtype";
    
    private ConnectivityState state;

    public ConnectivityEvent(ConnectivityState state) {
        this.state = state;
    }

    @Override
    public String getName() {
        String name = null;
        switch (state.getState()) {
        case CONNECTED_MOBILE_2G:
            name = "Connectivity: connected 2G";
            break;
        case CONNECTED_MOBILE_3G:
            name = "Connectivity: connected 3G";
            break;
        case CONNECTED_MOBILE_4G:
            name = "Connectivity: connected 4G";
            break;
        case CONNECTED_OTHER:
            name = "Connectivity: connected other";
            break;
        case CONNECTED_WIFI:
            name = "Connectivity: connected WiFi";
            break;
        case DISCONNECTED:
            name = "Connectivity: disconnected";
            break;
        // Unmatched values get the same label as DISCONNECTED.
        default:
            name = "Connectivity: disconnected";
            break;
        }
        return name;
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> params = new HashMap<String, String>();
        // A ConnectivityState built from a null NetworkInfo reports "UNKNOWN", "8" and "0" here.
        // Type and subtype are sent as decimal strings.
        params.put(STATE_KEY, state.getNetworkState().toString());
        params.put(TYPE_KEY, String.valueOf(state.getType()));
        params.put(SUBTYPE_KEY, String.valueOf(state.getSubtype()));
        return params;
    }
   

}
