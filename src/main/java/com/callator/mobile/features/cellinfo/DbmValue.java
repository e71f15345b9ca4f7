package com.callator.mobile.features.cellinfo;

/**
 * A signal strength in dBm, or none when it could not be read.
 */
public class DbmValue {

    private final Integer value;

    public DbmValue(Integer value) {
        this.value = value;
    }

    public static DbmValue empty() {
        return new DbmValue(null);
    }

    public Integer getValue() {
        return value;
    }

    public boolean isValid() {
        return value != null;
    }
}
