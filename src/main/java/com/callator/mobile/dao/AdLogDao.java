package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.callator.mobile.model.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Views and actions of ads, in the AdLog table, until they are reported to the server.
 */
public class AdLogDao extends BaseDao<AdLog> {

    private static final String DELIVERY_ID = "delivery_id";
    private static final String CAMPAIGN_ID = "campaign_id";
    private static final String AD_ID = "ad_id";
    private static final String AD = "ad";
    private static final String DATE_OF_VIEW = "date_of_view";
    private static final String DATE_OF_SAVE = "date_of_save";
    private static final String DATE_OF_ACTION = "date_of_action";
    private static final String VIEW_DURATION = "view_duration";
    private static final String HOTKEY = "hotkey";
    private static final String HOTKEY_DATA = "hotkey_data";
    private static final String AD_SAVED = "ad_saved";
    private static final String AD_SHARED = "ad_shared";
    private static final String SENT = "sent";

    public AdLogDao(Context context) {
        super(context);
    }

    /** @return the logs not yet reported, oldest first. */
    public List<AdLog> findPending() {
        return findBy(SENT + " = 0", null, DATE_OF_VIEW);
    }

    /**
     * @return reported logs from before today; today's views still count against daily limits.
     */
    public List<AdLog> findOldLogs() {
        return findBy(SENT + " = 1 and " + DATE_OF_VIEW + " < ?", new String[] {createTodayBeginTimestampString()});
    }

    @Override
    protected String getTableName() {
        return "AdLog";
    }

    @Override
    protected List<AdLog> convertFromCursor(Cursor cursor) {
        List<AdLog> logs = new ArrayList<AdLog>();
        while (cursor.moveToNext()) {
            AdLog log = new AdLog();
            log.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            log.setDeliveryId(cursor.getString(cursor.getColumnIndex(DELIVERY_ID)));
            log.setCampaignId(getLong(cursor, CAMPAIGN_ID));
            log.setAdId(getLong(cursor, AD_ID));
            log.setAd(getLong(cursor, AD));
            log.setDateOfView(getDate(cursor, cursor.getColumnIndex(DATE_OF_VIEW)));
            log.setDateOfSave(getDate(cursor, cursor.getColumnIndex(DATE_OF_SAVE)));
            log.setDateOfAction(getDate(cursor, cursor.getColumnIndex(DATE_OF_ACTION)));
            log.setAdViewDuration(getLong(cursor, VIEW_DURATION));
            log.setHotKey(cursor.getString(cursor.getColumnIndex(HOTKEY)));
            log.setHotKeyData(cursor.getString(cursor.getColumnIndex(HOTKEY_DATA)));
            log.setAdSaved(getBoolean(cursor, cursor.getColumnIndex(AD_SAVED)));
            log.setShared(getBoolean(cursor, cursor.getColumnIndex(AD_SHARED)));
            log.setSent(getBoolean(cursor, cursor.getColumnIndex(SENT)));
            logs.add(log);
        }
        return logs;
    }

    private static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    @Override
    protected ContentValues convertToContentValues(AdLog log) {
        ContentValues values = new ContentValues();
        values.put(DELIVERY_ID, log.getDeliveryId());
        values.put(CAMPAIGN_ID, log.getCampaignId());
        values.put(AD_ID, log.getAdId());
        values.put(AD, log.getAd());
        putDate(values, DATE_OF_VIEW, log.getDateOfView());
        putDate(values, DATE_OF_SAVE, log.getDateOfSave());
        putDate(values, DATE_OF_ACTION, log.getDateOfAction());
        values.put(VIEW_DURATION, log.getAdViewDuration());
        values.put(HOTKEY, log.getHotKey());
        values.put(HOTKEY_DATA, log.getHotKeyData());
        putBoolean(values, AD_SAVED, log.isAdSaved());
        putBoolean(values, AD_SHARED, log.isAdShared());
        putBoolean(values, SENT, log.isSent());
        return values;
    }
}
