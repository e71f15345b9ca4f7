package com.callator.mobile.soap.element;

import java.io.Serializable;

/**
 * Part of the day an ad may be shown in, as minutes after midnight.
 */
public class DayPartElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int start;
    private final int end;

    public DayPartElement(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
