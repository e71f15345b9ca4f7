/*
 * Stores every value as a text row keyed by name in the single Setting table, with typed helpers
 * converting to and from boolean, int, long and String. Reads go through getSetting, which returns
 * the first matching row. Writes go through putSetting, which deletes the rows for the key and
 * inserts a fresh one in the same transaction, so each written key ends with one row. A missing
 * row and a row with a null value both make the getters return the caller's default. All
 * subclasses share this one table, so their keys must not collide.
 */
package com.callator.mobile.sdk.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callator.mobile.dao.BaseDao;
import com.callator.mobile.dao.DatabaseCallback;
import com.callator.mobile.model.Setting;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingsDao extends BaseDao<Setting> {

    private static final String TAG = SettingsDao.class.getSimpleName();

    /**
     * Creates the settings DAO.
     * 
     * @param context The context.
     */
    public SettingsDao(Context context) {
        super(context);
    }

    /**
     * Clears app settings.
     */
    public void clear() {

        // Deletes every row in the table, including keys that belong to the other subclasses.
        doInTransaction(new DatabaseCallback() {
            @Override
            public Void execute(SQLiteDatabase db) {
                db.delete("Setting", null, null);
                return null;
            }
        });
    }

    @Override
    protected List<Setting> convertFromCursor(Cursor cursor) {
        List<Setting> result = new ArrayList<Setting>();

        // A null cursor gives an empty list. The column indexes are looked up once, before
        // iterating.
        if (cursor != null) {

            final int idIdx = cursor.getColumnIndex("_id");
            final int keyIdx = cursor.getColumnIndex("key");
            final int valueIdx = cursor.getColumnIndex("value");

            if (cursor.moveToFirst()) {
                do {

                    // The model keeps the id column, but convertToContentValues leaves it out when
                    // writing.
                    Setting setting = new Setting(cursor.getLong(idIdx), cursor.getString(keyIdx),
                            cursor.getString(valueIdx));
                    result.add(setting);
                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    @Override
    protected ContentValues convertToContentValues(Setting setting) {

        final ContentValues values = new ContentValues();
        values.put("key", setting.getKey());
        values.put("value", setting.getValue());

        return values;
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        Setting setting = getSetting(key);

        // Boolean.valueOf returns true only for "true", ignoring case, so a value stored as "1"
        // reads as false.
        return (setting != null && setting.getValue() != null)
                ? Boolean.valueOf(setting.getValue())
                : defaultValue;
    }

    protected int getInt(String key, int defaultValue) {
        Setting setting = getSetting(key);

        // Integer.valueOf throws NumberFormatException when the stored text is not an int, for
        // example a long timestamp or "true". The default covers only a missing row or a null
        // value.
        return (setting != null && setting.getValue() != null)
                ? Integer.valueOf(setting.getValue())
                : defaultValue;
    }

    protected Long getLong(String key, long defaultValue) {
        Setting setting = getSetting(key);

        // Returns a boxed Long that never holds null here, because absence falls back to the
        // primitive default.
        return (setting != null && setting.getValue() != null)
                ? Long.valueOf(setting.getValue())
                : defaultValue;
    }

    protected Long getLong(String key) {
        Setting setting = getSetting(key);

        // Unlike the overload above, this returns null when the key is absent or its value is
        // null.
        return (setting != null && setting.getValue() != null)
                ? Long.valueOf(setting.getValue())
                : null;
    }
    
    protected Setting getSetting(final String key) {

        return doInTransaction(new DatabaseCallback<Setting>() {
            @Override
            public Setting execute(SQLiteDatabase db) {

                Cursor cursor = db.query("Setting", null, "key = ? ", new String[] {
                    key
                }, null, null, null);

                try {
                    List<Setting> list = convertFromCursor(cursor);

                    // If several rows share the key, the first row the query returns wins.
                    return (list.size() > 0)
                            ? list.get(0)
                            : null;
                } finally {
                    // Closing in finally releases the cursor even if the conversion throws.
                    cursor.close();
                }
            }
        });

    }

    protected String getString(String key, String defaultValue) {
        Setting setting = getSetting(key);

        return (setting != null && setting.getValue() != null)
                ? setting.getValue()
                : defaultValue;
    }

    @Override
    protected String getTableName() {
        return "Setting";
    }

    /**
     * The read and the write run in separate transactions. Example: a stored 4 is rewritten as 5
     * and 5 is returned; a missing key yields 1.
     */
    protected int incrementAndGet(String key) {
        int count = getInt(key, 0);
        count++;
        putInt(key, count);

        return count;
    }

    protected void putBoolean(String key, boolean value) {
        putSetting(key, String.valueOf(value));
    }

    protected void putInt(String key, int value) {
        putSetting(key, String.valueOf(value));
    }

    protected void putLong(String key, long value) {
        putSetting(key, String.valueOf(value));
    }

    protected void putSetting(final String key, final String value) {

        doInTransaction(new DatabaseCallback() {
            @Override
            public Void execute(SQLiteDatabase db) {
                Logger2.debug("Settings", "Saving KEY: " + key);

                // Deleting and inserting inside one transaction acts as an upsert and also clears
                // any duplicate rows for the key.
                db.delete("Setting", "key = ?", new String[] {
                    key
                });
                db.insert(getTableName(), null, convertToContentValues(new Setting(key, value)));

                return null;
            }
        });

    }
    
    protected void removeSetting(final String key) {

        doInTransaction(new DatabaseCallback() {
            @Override
            public Void execute(SQLiteDatabase db) {
                Logger2.debug(TAG, String.format("removeSetting: %s", key));

                // After removal, every getter for this key returns its default.
                db.delete("Setting", "key = ?", new String[] {
                    key
                });

                return null;
            }
        });
    }
    

    protected void putString(String key, String value) {
        // A null value is stored as a null column, which every getter reads as missing.
        putSetting(key, value);
    }
}
