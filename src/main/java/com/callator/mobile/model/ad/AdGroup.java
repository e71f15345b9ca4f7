/*
 * Applies a frequency cap: unit ("day", "week" or "month") and freq (inserts allowed per unit)
 * give a minimum gap between inserts. isNowTooEarly measures the time since the last insert
 * against that gap.
 */
package com.callator.mobile.model.ad;

import com.callator.mobile.utils.log.Logger2;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AdGroup implements Serializable {

    private static final String TAG = "AdGroup";

    private static final long serialVersionUID = -4846946765201408667L;
    private static final long SECONDS_PER_DAY = 24 * 60 * 60;
    /**
     * A month is counted as 31 days.
     */
    private static final Map<String, Long> UNIT_SECONDS = new HashMap<String, Long>() {{
        put("day", SECONDS_PER_DAY);
        put("week", 7 * SECONDS_PER_DAY);
        put("month", 31 * SECONDS_PER_DAY);
    }};

    private String id;
    private String unit;
    private int freq;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public int getFreq() {
        return freq;
    }

    public void setFreq(final int freq) {
        this.freq = freq;
    }

    /**
     * Example: unit "week" and freq 7 give 604800 / 7 = 86400 s, so 86,400,000 ms; "day" with freq
     * 3 gives 28,800,000 ms. An unknown unit or freq ≤ 0 leaves 1 ms, which in effect lifts the
     * cap.
     */
    private long getDelayMillis() {
        long insertDelayMillis = 1;

        // unit must be set before this is called; the lookup ignores case.
        String key = unit.toLowerCase();
        if (UNIT_SECONDS.containsKey(key) && freq > 0) {
            insertDelayMillis = Math.round(UNIT_SECONDS.get(key) / (double) freq) * 1000;
        }

        Logger2.debug(TAG, String.format("getDelayMillis returns %d (id=%s, unit=%s, freq=%d)", insertDelayMillis, id, unit, freq));
        return insertDelayMillis;
    }

    public boolean isNowTooEarly(final Date lastInsertDate) {
        boolean tooEarly = false;

        // A null date marks the group's first event, so it is never too early.
        if (lastInsertDate != null) {
            long distance = new Date().getTime() - lastInsertDate.getTime();
            // A last date in the future makes the distance negative, so the check reports too
            // early.
            tooEarly = distance < getDelayMillis();

            Logger2.debug(TAG, String.format("isNowTooEarly(last=%s) returns %b (distance=%d for id=%s)", lastInsertDate.toString(), tooEarly, distance, id));
        } else {
            Logger2.debug(TAG, String.format("isNowTooEarly(null) returns false (first event for id=%s)", id));
        }

        return tooEarly;
    }
}
