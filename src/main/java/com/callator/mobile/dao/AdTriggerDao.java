package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.mobile.utils.TextUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The trigger types of each ad, in the AdTriggers table (one row per ad and trigger type).
 */
public class AdTriggerDao {

    private static final String TABLE = "AdTriggers";
    private static final String AD_ID = "ad_id";
    private static final String TRIGGER_TYPE = "trigger_type";
    private static final String DESTINATION_NUMBERS = "destination_numbers";
    private static final String WIFI_SSID_MATCH = "wifi_ssid_match";
    private static final String NETWORK_CODE_MATCH = "network_code_match";
    private static final String NETWORK_NAME_MATCH = "network_name_match";
    private static final String PACKAGE_NAME = "package_name";
    private static final String MIN_DURATION = "min_duration";
    private static final String SMS_IN_SHORT_CODE_MATCH = "sms_in_short_code_match";
    private static final String SMS_IN_KEYWORD_MATCH = "sms_in_keyword_match";
    private static final String ROAMING_STATUS = "roaming_status";
    private static final String PHONE_NUMBER_MATCH = "phone_number_match";
    private static final String HOST_APP_INACTIVE_DAYS = "host_app_inactive_days";
    private static final String CALL_DIRECTION = "international_call_direction";
    private static final String COUNTRY_CODE = "country_code";
    private static final String SMS_ACTIVATION_NUMBER = "sms_activation_number";
    private static final String SMS_ACTIVATION_TEXT = "sms_activation_text";
    private static final String ACTIVE_AFTER_SMS_IN = "active_after_sms_in";

    public AdTriggerDao(Context context) {
    }

    public boolean addTrigger(Long adId, AdTriggerType trigger, SQLiteDatabase db) {
        return db.insert(TABLE, null, toContentValues(adId, trigger)) != -1;
    }

    /**
     * Replaces the ad's row of the trigger's type.
     */
    public boolean saveTrigger(final Long adId, final AdTriggerType trigger) {
        return SQLiteDao.doInTransaction(new DatabaseCallback<Boolean>() {
            @Override
            public Boolean execute(SQLiteDatabase db) {
                db.delete(TABLE, AD_ID + " = ? and " + TRIGGER_TYPE + " = ?",
                        new String[] {String.valueOf(adId), String.valueOf(trigger.getValue())});
                return addTrigger(adId, trigger, db);
            }
        });
    }

    public void deleteForAd(final Long adId) {
        SQLiteDao.doInTransaction(new DatabaseCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                return db.delete(TABLE, AD_ID + " = ?", new String[] {String.valueOf(adId)});
            }
        });
    }

    List<AdTriggerType> convertFromCursor(Cursor cursor) {
        List<AdTriggerType> triggers = new ArrayList<AdTriggerType>();
        while (cursor.moveToNext()) {
            AdTriggerType trigger = new AdTriggerType(cursor.getInt(cursor.getColumnIndex(TRIGGER_TYPE)));
            String numbers = string(cursor, DESTINATION_NUMBERS);
            if (!TextUtils2.isBlank(numbers)) {
                trigger.setDestinationNumbers(Arrays.asList(TextUtils2.split(numbers, ",", -1)));
            }
            trigger.setWifiSsidMatch(string(cursor, WIFI_SSID_MATCH));
            trigger.setNetworkCodeMatch(string(cursor, NETWORK_CODE_MATCH));
            trigger.setNetworkNameMatch(string(cursor, NETWORK_NAME_MATCH));
            trigger.setPackageName(string(cursor, PACKAGE_NAME));
            trigger.setMinCallDuration(string(cursor, MIN_DURATION));
            trigger.setSmsShortCodeMatch(string(cursor, SMS_IN_SHORT_CODE_MATCH));
            trigger.setSmsKeyword(string(cursor, SMS_IN_KEYWORD_MATCH));
            trigger.setRoamingStatus(string(cursor, ROAMING_STATUS));
            trigger.setPhoneNumberMatch(string(cursor, PHONE_NUMBER_MATCH));
            int days = cursor.getColumnIndex(HOST_APP_INACTIVE_DAYS);
            trigger.setHostAppInactiveDays(cursor.isNull(days) ? null : cursor.getInt(days));
            trigger.setCallDirection(string(cursor, CALL_DIRECTION));
            trigger.setCountryCode(string(cursor, COUNTRY_CODE));
            trigger.setSmsActivationNumber(string(cursor, SMS_ACTIVATION_NUMBER));
            trigger.setSmsActivationText(string(cursor, SMS_ACTIVATION_TEXT));
            int active = cursor.getColumnIndex(ACTIVE_AFTER_SMS_IN);
            trigger.setActiveAfterSmsIn(cursor.isNull(active) ? null : cursor.getInt(active) == 1);
            triggers.add(trigger);
        }
        return triggers;
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static ContentValues toContentValues(Long adId, AdTriggerType trigger) {
        ContentValues values = new ContentValues();
        values.put(AD_ID, adId);
        values.put(TRIGGER_TYPE, trigger.getValue());
        values.put(DESTINATION_NUMBERS, TextUtils2.join(Arrays.asList(trigger.getDestinationNumbers())));
        values.put(WIFI_SSID_MATCH, trigger.getWifiSsidMatch());
        values.put(NETWORK_CODE_MATCH, trigger.getNetworkCodeMatch());
        values.put(NETWORK_NAME_MATCH, trigger.getNetworkNameMatch());
        values.put(PACKAGE_NAME, trigger.getPackageName());
        values.put(MIN_DURATION, trigger.getMinCallDuration());
        values.put(SMS_IN_SHORT_CODE_MATCH, trigger.getSmsShortCodeMatch());
        values.put(SMS_IN_KEYWORD_MATCH, trigger.getSmsKeyword());
        values.put(ROAMING_STATUS, trigger.getRoamingStatus());
        values.put(PHONE_NUMBER_MATCH, trigger.getPhoneNumberMatch());
        values.put(HOST_APP_INACTIVE_DAYS, trigger.getHostAppInactiveDays());
        values.put(CALL_DIRECTION, trigger.getCallDirection());
        values.put(COUNTRY_CODE, trigger.getCountryCode());
        values.put(SMS_ACTIVATION_NUMBER, trigger.getSmsActivationNumber());
        values.put(SMS_ACTIVATION_TEXT, trigger.getSmsActivationText());
        values.put(ACTIVE_AFTER_SMS_IN, trigger.isActivationSmsIn());
        return values;
    }
}
