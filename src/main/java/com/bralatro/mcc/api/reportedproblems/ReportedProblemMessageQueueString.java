package com.bralatro.mcc.api.reportedproblems;

import com.bralatro.mcc.api.queue.EventQueueString;

/** A batch of queued entries ready to send, as EventQueueString. */
public class ReportedProblemMessageQueueString extends EventQueueString {

    public ReportedProblemMessageQueueString(String contentType) {
        super(contentType);
    }
}
