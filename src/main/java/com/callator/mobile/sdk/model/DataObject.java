package com.callator.mobile.sdk.model;

/**
 * Base of every object stored in a database row; the id is the row id, null until stored.
 */
public abstract class DataObject {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
