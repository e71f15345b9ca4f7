package com.callator.mobile.model;

import com.callator.mobile.sdk.model.DataObject;

/**
 * A key/value row of the Setting table.
 */
public class Setting extends DataObject {

    private final String key;
    private final String value;

    public Setting(long id, String key, String value) {
        this(key, value);
        setId(id);
    }

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
