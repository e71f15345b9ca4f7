package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callator.mobile.sdk.model.DataObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of DataObjects, whose id is the row's _id. Dates are stored as epoch milliseconds and
 * booleans as 0/1.
 */
public abstract class BaseDao<T> extends SQLiteDao<T> {

    private static final String ID = "_id";

    protected BaseDao(Context context) {
        super(context);
    }

    @Override
    protected Map<Object, T> convertFromCursorToMap(Cursor cursor) {
        Map<Object, T> result = new HashMap<Object, T>();
        for (T item : convertFromCursor(cursor)) {
            result.put(((DataObject) item).getId(), item);
        }
        return result;
    }

    /**
     * Inserts the item and gives it the new row id.
     */
    protected boolean add(T item, SQLiteDatabase db) {
        long id = db.insert(getTableName(), null, convertToContentValues(item));
        if (id == -1) {
            return false;
        }
        ((DataObject) item).setId(id);
        return true;
    }

    public boolean add(final T item) {
        return doInTransaction(new DatabaseCallback<Boolean>() {
            @Override
            public Boolean execute(SQLiteDatabase db) {
                return add(item, db);
            }
        });
    }

    public boolean update(final T item) {
        return doInTransaction(new DatabaseCallback<Boolean>() {
            @Override
            public Boolean execute(SQLiteDatabase db) {
                return db.update(getTableName(), convertToContentValues(item), ID + " = ?", idArgs((DataObject) item)) > 0;
            }
        });
    }

    public boolean delete(final DataObject item) {
        return doInTransaction(new DatabaseCallback<Boolean>() {
            @Override
            public Boolean execute(SQLiteDatabase db) {
                return db.delete(getTableName(), ID + " = ?", idArgs(item)) > 0;
            }
        });
    }

    public void delete(List<T> items) {
        for (T item : items) {
            delete((DataObject) item);
        }
    }

    /**
     * @return the item with the given row id, or null.
     */
    public T findById(long id) {
        List<T> items = findBy(ID + " = ?", new String[] {String.valueOf(id)});
        return items.isEmpty() ? null : items.get(0);
    }

    private static String[] idArgs(DataObject item) {
        return new String[] {String.valueOf(item.getId())};
    }

    /** @return now, in the form dates are stored. */
    protected String createTodayCurrentTimestampString() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** @return the last local midnight, in the form dates are stored. */
    protected String createTodayBeginTimestampString() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return String.valueOf(today.getTimeInMillis());
    }

    protected Date getDate(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    protected boolean getBoolean(Cursor cursor, int index) {
        return cursor.getInt(index) == 1;
    }

    protected void putDate(ContentValues values, String column, Date date) {
        if (date == null) {
            values.putNull(column);
        } else {
            values.put(column, date.getTime());
        }
    }

    protected void putBoolean(ContentValues values, String column, boolean value) {
        values.put(column, value ? 1 : 0);
    }
}
