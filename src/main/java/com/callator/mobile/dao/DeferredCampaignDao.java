package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.callator.mobile.model.DeferredCampaignInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Campaigns whose display was put off, in the DeferredCampaignInfo table.
 */
public class DeferredCampaignDao extends BaseDao<DeferredCampaignInfo> {

    private static final String CAMPAIGN_ID = "campaign_id";
    private static final String ADDED_TIME = "added_time";
    private static final String DELAYED = "delayed";

    public DeferredCampaignDao(Context context) {
        super(context);
    }

    public List<DeferredCampaignInfo> findByCampaignId(Long campaignId) {
        return findBy(CAMPAIGN_ID + " = ?", new String[] {String.valueOf(campaignId)});
    }

    public boolean insert(DeferredCampaignInfo info) {
        return add(info);
    }

    /**
     * Updates a stored record, inserts a new one.
     */
    public boolean save(DeferredCampaignInfo info) {
        return info.getId() == null ? add(info) : update(info);
    }

    @Override
    protected String getTableName() {
        return "DeferredCampaignInfo";
    }

    @Override
    protected List<DeferredCampaignInfo> convertFromCursor(Cursor cursor) {
        List<DeferredCampaignInfo> infos = new ArrayList<DeferredCampaignInfo>();
        while (cursor.moveToNext()) {
            DeferredCampaignInfo info = new DeferredCampaignInfo(cursor.getLong(cursor.getColumnIndex(CAMPAIGN_ID)),
                    cursor.getLong(cursor.getColumnIndex(ADDED_TIME)), getBoolean(cursor, cursor.getColumnIndex(DELAYED)));
            info.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            infos.add(info);
        }
        return infos;
    }

    @Override
    protected ContentValues convertToContentValues(DeferredCampaignInfo info) {
        ContentValues values = new ContentValues();
        values.put(CAMPAIGN_ID, info.getAdCampaignId());
        values.put(ADDED_TIME, info.getAddedTime());
        putBoolean(values, DELAYED, info.isDelayed());
        return values;
    }
}
