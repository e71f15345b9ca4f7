package com.callator.mobile.dao.schema;

/**
 * Gives the SDK's database helper.
 */
public final class DatabaseHelperFactory {

    private DatabaseHelperFactory() {
    }

    public static ScreenDbHelper getHelper() {
        return ScreenDbHelper.getInstance();
    }
}
