package com.bralatro.mcc.api.datamonitor;

import com.bralatro.mcc.api.queue.EventQueueString;

/** A batch of queued entries ready to send, as EventQueueString. */
public class DataMonitorQueueString extends EventQueueString {

    public DataMonitorQueueString(String contentType) {
        super(contentType);
    }
}
