package com.callator.mobile.sdk.service.tracking;

import java.util.Map;

/**
 * A named tracking event with its parameters.
 */
public abstract class AbsTrackingEvent {

    public abstract String getName();

    public abstract Map<String, String> getParameters();
}
