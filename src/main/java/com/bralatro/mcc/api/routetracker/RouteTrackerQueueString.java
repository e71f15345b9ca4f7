package com.bralatro.mcc.api.routetracker;

import com.bralatro.mcc.api.queue.EventQueueString;

/** A batch of queued entries ready to send, as EventQueueString. */
public class RouteTrackerQueueString extends EventQueueString {

    public RouteTrackerQueueString(String contentType) {
        super(contentType);
    }
}
