package com.callator.mobile.sdk.model;

/**
 * An item with an id and a display name, e.g. a state, city or interest.
 */
public class NamedObject extends DataObject {

    private final String name;

    public NamedObject(Long id, String name) {
        if (id != null) {
            setId(id);
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adapters show the name. */
    @Override
    public String toString() {
        return name;
    }
}
