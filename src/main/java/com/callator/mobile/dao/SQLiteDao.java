package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callator.mobile.dao.schema.DatabaseHelperFactory;

import java.util.List;
import java.util.Map;

/**
 * Access to one table of the SDK's database; all DAOs share the one database helper.
 */
public abstract class SQLiteDao<T> {

    protected final Context mCtx;

    protected SQLiteDao(Context context) {
        mCtx = context;
    }

    protected abstract String getTableName();

    protected abstract List<T> convertFromCursor(Cursor cursor);

    protected abstract Map<Object, T> convertFromCursorToMap(Cursor cursor);

    protected abstract ContentValues convertToContentValues(T item);

    /**
     * Runs the callback in a transaction that is committed unless the callback throws.
     */
    protected static <R> R doInTransaction(DatabaseCallback<R> callback) {
        SQLiteDatabase db = DatabaseHelperFactory.getHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            R result = callback.execute(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    protected static <R> R doWithoutTransaction(DatabaseCallback<R> callback) {
        return callback.execute(DatabaseHelperFactory.getHelper().getWritableDatabase());
    }

    protected long insertWithOnConflict(ContentValues values, SQLiteDatabase db, int conflictAlgorithm) {
        return db.insertWithOnConflict(getTableName(), null, values, conflictAlgorithm);
    }

    public List<T> findAll() {
        return findBy(null, null, null);
    }

    protected List<T> findBy(String selection, String[] selectionArgs) {
        return findBy(selection, selectionArgs, null);
    }

    protected List<T> findBy(final String selection, final String[] selectionArgs, final String orderBy) {
        return doWithoutTransaction(new DatabaseCallback<List<T>>() {
            @Override
            public List<T> execute(SQLiteDatabase db) {
                Cursor cursor = db.query(getTableName(), null, selection, selectionArgs, null, null, orderBy);
                try {
                    return convertFromCursor(cursor);
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * @return all rows keyed by their id.
     */
    public Map<Object, T> putAllIntoMap() {
        return doWithoutTransaction(new DatabaseCallback<Map<Object, T>>() {
            @Override
            public Map<Object, T> execute(SQLiteDatabase db) {
                Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
                try {
                    return convertFromCursorToMap(cursor);
                } finally {
                    cursor.close();
                }
            }
        });
    }
}
