package com.callator.mobile.model.ad.trigger.events;

import com.callator.mobile.utils.time.TimeRange;

import java.util.ArrayList;
import java.util.List;

/**
 * The counted events of one UTC day, uploaded together and then deleted by their time range.
 */
public class AdTriggerEventBatch {

    private final List<AdTriggerEvent2> events;
    private final TimeRange timeRange;

    public AdTriggerEventBatch() {
        this(new ArrayList<AdTriggerEvent2>(), new TimeRange(0, 0));
    }

    public AdTriggerEventBatch(List<AdTriggerEvent2> events, TimeRange timeRange) {
        this.events = events;
        this.timeRange = timeRange;
    }

    public List<AdTriggerEvent2> getEvents() {
        return events;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }
}
