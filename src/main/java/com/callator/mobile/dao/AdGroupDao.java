/*
 * Keeps ad groups (id, unit, frequency) in the "AdGroups" table through the SQLiteDao base class.
 * saveGroups writes each group in its own transaction with CONFLICT_REPLACE, so a conflicting row
 * is replaced instead of the insert failing. Both read conversions share readGroup and a
 * ColumnIndexes lookup built once per cursor, while deleteGroup removes rows matching a group's
 * id.
 */
package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.callator.mobile.model.ad.AdGroup;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdGroupDao extends SQLiteDao {
    private static final String TAG = "AdGroupDao";
    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_UNIT = "unit";
    private static final String COLUMN_FREQ = "freq";

    /**
     * The base class hands in persisted objects here; anything other than an AdGroup fails with
     * ClassCastException.
     */
    @Override
    protected ContentValues convertToContentValues(Object dataObject) {
        return toContentValues((AdGroup) dataObject);
    }

    public AdGroupDao(Context context) {
        super(context);
    }

    /**
     * A null cursor yields an empty list; otherwise rows are read from the cursor's current
     * position onward.
     */
    @Override
    protected List<AdGroup> convertFromCursor(Cursor cursor) {

        List<AdGroup> campaigns = new ArrayList<>();
        if (cursor != null) {
            ColumnIndexes indexes = new ColumnIndexes(cursor);
            while (cursor.moveToNext()) {
                campaigns.add(readGroup(cursor, indexes));
            }
        }
        return campaigns;
    }

    /**
     * Keyed by group id, so when two rows share an id the later row overwrites the earlier one; a
     * null id column gives a null key, which HashMap accepts.
     */
    @Override
    protected Map<Object, AdGroup> convertFromCursorToMap(Cursor cursor) {

        Map<Object, AdGroup> campaigns = new HashMap<>();
        if (cursor != null) {
            ColumnIndexes indexes = new ColumnIndexes(cursor);
            while (cursor.moveToNext()) {
                AdGroup group = readGroup(cursor, indexes);
                campaigns.put(group.getId(), group);
            }
        }
        return campaigns;
    }

    /**
     * A null column leaves the AdGroup's default for that field in place instead of writing a
     * value.
     */
    @NonNull
    private AdGroup readGroup(Cursor cursor, ColumnIndexes indexes) {
        AdGroup adGroup = new AdGroup();

        if (!cursor.isNull(indexes.groupIdIndex))
            adGroup.setId(cursor.getString(indexes.groupIdIndex));
        if (!cursor.isNull(indexes.unitIndex))
            adGroup.setUnit(cursor.getString(indexes.unitIndex));
        if (!cursor.isNull(indexes.freqIndex))
            adGroup.setFreq(cursor.getInt(indexes.freqIndex));
        return adGroup;
    }

    /**
     * Column positions are looked up once per cursor instead of per row; getColumnIndex returns -1
     * for a column the query did not select.
     */
    class ColumnIndexes {
        int groupIdIndex;
        int unitIndex;
        int freqIndex;

        ColumnIndexes(Cursor cursor) {
            groupIdIndex = cursor.getColumnIndex(COLUMN_GROUP_ID);
            unitIndex = cursor.getColumnIndex(COLUMN_UNIT);
            freqIndex = cursor.getColumnIndex(COLUMN_FREQ);
        }
    }

    /**
     * Uses the same column names that readGroup reads, so a saved group reads back with the same
     * id, unit and frequency.
     */
    protected ContentValues toContentValues(final AdGroup group) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, group.getId());
        values.put(COLUMN_UNIT, group.getUnit());
        values.put(COLUMN_FREQ, group.getFreq());
        return values;
    }

    /**
     * insertWithOnConflict returns the new row id, or -1 on failure, so the comparison turns it
     * into a success flag.
     */
    private boolean insertGroup(final AdGroup group) {
        return doInTransaction(new DatabaseCallback<Boolean>() {
            @Override
            public Boolean execute(SQLiteDatabase database) {
                final ContentValues values = toContentValues(group);
                return insertWithOnConflict(values, database, SQLiteDatabase.CONFLICT_REPLACE) > -1;
            }
        });
    }

    /**
     * Returns true only when at least one row matched the group's id and was deleted;
     * String.valueOf turns a null id into the literal text "null".
     */
    public boolean deleteGroup(final AdGroup group) {
        return doInTransaction(new DatabaseCallback<Boolean>() {
            @Override
            public Boolean execute(SQLiteDatabase database) {
                Logger2.debug(TAG, String.format("Deleting unused ad group with ID: %s", group.getId()));
                String triggerIdFilter = COLUMN_GROUP_ID + "=?";
                final int numDeleted = database.delete(getTableName(), triggerIdFilter,
                        new String[]{String.valueOf(group.getId())});
                return numDeleted > 0;
            }
        });
    }

    @Override
    protected String getTableName() {
        return "AdGroups";
    }

    /**
     * Each group gets its own transaction, so one failed insert does not undo the others; failures
     * are only logged. An empty list writes nothing.
     */
    public void saveGroups(List<AdGroup> groups) {
        for (AdGroup group : groups) {
            boolean success = insertGroup(group);
            if (!success) {
                Logger2.debug(TAG, String.format("Could not persist ad group with ID: %s", group.getId()));
            }
        }
    }
}
