package com.callator.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work done on the open database, inside or outside a transaction.
 */
public interface DatabaseCallback<R> {

    R execute(SQLiteDatabase db);
}
