package com.callator.mobile.utils.time;

/**
 * A half-open range of epoch milliseconds [start, end).
 */
public class TimeRange {

    private final long start;
    private final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getLength() {
        return end - start;
    }
}
