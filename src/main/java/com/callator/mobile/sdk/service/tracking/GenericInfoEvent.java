package com.callator.mobile.sdk.service.tracking;

import android.os.Bundle;

import com.callator.mobile.utils.TextUtils2;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic undefined tracking event.
 *
 */
public class GenericInfoEvent extends AbsTrackingEvent {

    private static final String STATE_KEY = "State";
    private static final String TYPE_KEY = "Type";
    private static final String SUBTYPE_KEY = "Subtype";
    private static final String OPERATOR_KEY = "Operator";
    private static final String SUBSCRIBER_ID_KEY = "SubscriberId";
    private static final String DESCRIPTION_KEY = "Description";
    
    private final ConnectivityStateEx connectivityState;
    private final String name;
    private final String subscriberId;
    
    // Extra parameters
    private Bundle extraParams = null;
    
    public GenericInfoEvent(String eventName, ConnectivityStateEx connectivityState, String subscriberId) {
        this.name = eventName;
        this.connectivityState = connectivityState;
        this.subscriberId = subscriberId;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> params = new HashMap<String, String>();
        
        if (extraParams != null) {
            // Put all extra params for tracking
            for (String key: extraParams.keySet()) {
                // A null value in the bundle throws here; extra keys may be overwritten below by
                // the fixed keys.
                params.put(key, extraParams.get(key).toString());
            }
        }
        
        // Connectivity fields override any extra parameter with the same key.
        if (connectivityState != null) {
            params.put(DESCRIPTION_KEY, String.valueOf(connectivityState.getState()));
            params.put(STATE_KEY, connectivityState.getNetworkState().toString());
            params.put(TYPE_KEY, String.valueOf(connectivityState.getType()));
            params.put(SUBTYPE_KEY, String.valueOf(connectivityState.getSubtype()));
            // Blank operator names and subscriber ids are left out rather than sent empty.
            if (!TextUtils2.isBlank(connectivityState.getOperatorName())) {
                params.put(OPERATOR_KEY, String.valueOf(connectivityState.getOperatorName()));
            }
        }
        if (!TextUtils2.isBlank(subscriberId)) {
            params.put(SUBSCRIBER_ID_KEY, String.valueOf(subscriberId));
        }
        return params;
    }
    
    /**
     * Get extra parameters only to pass them to an analytics provider
     * @return provider-specific data (every analytics provider should define the way how to track data)
     */
    public Bundle getParametersForTracking() {
        return extraParams;
    }
    
    /**
     * Set extra parameters only to pass them to an analytics provider
     * @param params provider-specific data (every analytics provider should define the way how to track data)
     */
    public void setExtraParams(Bundle params) {
        this.extraParams = params;
    }

}
