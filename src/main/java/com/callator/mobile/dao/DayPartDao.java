package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.callator.mobile.model.DayPart;

import java.util.ArrayList;
import java.util.List;

/**
 * The day parts of each ad, in the DayPart table.
 */
public class DayPartDao extends BaseDao<DayPart> {

    private static final String AD = "ad";
    private static final String START = "start_time";
    private static final String END = "end_time";

    public DayPartDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "DayPart";
    }

    @Override
    protected List<DayPart> convertFromCursor(Cursor cursor) {
        List<DayPart> dayParts = new ArrayList<DayPart>();
        while (cursor.moveToNext()) {
            DayPart dayPart = new DayPart();
            dayPart.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            dayPart.setAd(cursor.getLong(cursor.getColumnIndex(AD)));
            dayPart.setStart(cursor.getInt(cursor.getColumnIndex(START)));
            dayPart.setEnd(cursor.getInt(cursor.getColumnIndex(END)));
            dayParts.add(dayPart);
        }
        return dayParts;
    }

    @Override
    protected ContentValues convertToContentValues(DayPart dayPart) {
        ContentValues values = new ContentValues();
        values.put(AD, dayPart.getAd());
        values.put(START, dayPart.getStart());
        values.put(END, dayPart.getEnd());
        return values;
    }
}
