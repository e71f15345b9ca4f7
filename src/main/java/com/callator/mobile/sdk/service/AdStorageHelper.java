/*
 * Keeps the SDK's local SQLite queues and bookkeeping: survey responses waiting to be submitted,
 * failed ad downloads, tracking events, and which downloaded resources belong to which campaign.
 * Every public method goes through one lazily opened writable database held by a process-wide
 * singleton. Each SQLiteException is caught, logged and turned into a neutral result such as null,
 * -1, false or an empty list. Survey responses are written by addSurveyResponse, read one at a
 * time by getFistSurveyResponseRecord and removed with removeSurveyResponseRecord. Resource rows
 * are stamped when no campaign uses them, unstamped when one does again, and deleted once the
 * stamp is too old.
 */
package com.callator.mobile.sdk.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;

import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton facade over the ad storage tables; callers get it through getInstance and pass a
 * Context so the database can be opened on first use.
 */
public class AdStorageHelper {
    private static final String logTag = "AdStorageHelper";
    /**
     * Cap on stored survey responses; trimSurveyResponses keeps only this many newest rows after
     * every successful insert.
     */
    public static final int MAX_RESPONSE_RECORD_COUNT = 50;
    /**
     * Fallback number of days an unused resource is kept when the keep_unused_resources_for_days
     * setting is absent.
     */
    private final static int defaultUnusedResourceDays = 3;
    /**
     * Number of newest tracking rows that maintainTrackingRecordCount keeps; older rows beyond
     * this count are deleted.
     */
    private final static int trackingRecordLimit = 100;
    /**
     * Tracking rows whose creationdate is more than this many days in the past are deleted by
     * maintainTrackingRecordCount.
     */
    private final static int trackingMaxAgeDays = 5;
    /**
     * Failing download rows older than this many days are returned by getOldFailingRecords.
     */
    private final static int maxFailingAgeDays = 5;
    
    /**
     * Private so that the static instance below is the only object of this class.
     */
    private AdStorageHelper() {
    }

    /**
     * Cached writable handle, set on first getDatabase call and reused by every later call.
     */
    private SQLiteDatabase database;
    
    private final static AdStorageHelper instance = new AdStorageHelper();
    public static AdStorageHelper getInstance() {
        return instance;
    }

    /**
     * Reads the camelCase keys surveyId, responseId, responseUri, correlationId, isPartial and
     * json from the Bundle, and returns true only if the row was inserted and the transaction was
     * marked successful.
     */
    public boolean addSurveyResponse(Context context, Bundle data) {
        Logger2.debug(logTag, "addSurveyResponse()");
        long rowId = -1;
        boolean result = false;

        SQLiteDatabase db = null;
        
        try {
            // If opening the database throws, db stays null, so the finally block skips
            // endTransaction, and the method returns false.
            db = getDatabase(context);
            db.beginTransaction();
            ContentValues initialValues = new ContentValues();
            initialValues.put("surveyid", data.getString("surveyId"));
            initialValues.put("responseid", data.getString("responseId"));
            initialValues.put("responseuri", data.getString("responseUri"));
            String correlationId = data.getString("correlationId");
            // An empty or missing correlation id is left out of the insert rather than stored as
            // an empty string.
            if (!TextUtils.isEmpty(correlationId)) {
                initialValues.put("correlationid", correlationId);
            }
            // The boolean is stored as 1 or 0, which is why getFistSurveyResponseRecord hands it
            // back through putInt rather than as a boolean.
            initialValues.put("ispartial", data.getBoolean("isPartial") ? 1 : 0);
            initialValues.put("json", data.getString("json"));

            // insert returns -1 on failure instead of throwing, which is why the branch below
            // checks rowId.
            rowId = db.insert("surveyresponse", null, initialValues);

            Logger2.debug(logTag, "addSurveyResponse(): rowId==" + rowId);

            if(rowId!=-1) {
                // Trimming inside the same transaction means the new row and the deletion of the
                // oldest rows are committed or rolled back together.
                trimSurveyResponses(db);
                
                // Without this call, endTransaction in the finally block rolls back both the
                // insert and the trim.
                db.setTransactionSuccessful();

                // start service to submit survey responses
                final Intent intent = new Intent(context, SurveySubmissionService.class);
                // The submission service is started each time a response is stored successfully,
                // so the queue is drained without a separate trigger.
                context.startService(intent);
                result = true;
            }
        } catch (SQLiteException e) {
            Logger2.debug(logTag, "addSurveyResponse(): exception");
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (db != null) {
                // Ends the transaction on every path after getDatabase succeeded: it commits when
                // setTransactionSuccessful ran and rolls back on an insert failure or an
                // exception.
                db.endTransaction();
            }
        }
        
        return result;
    }

    /**
     * Keeps only the newest MAX_RESPONSE_RECORD_COUNT survey responses.
     * @param db
     */
    private void trimSurveyResponses(SQLiteDatabase db) {
        // LIMIT -1 OFFSET n selects every row after the n highest ROWIDs; with 53 rows and n = 50,
        // the three rows with the lowest ROWIDs are deleted, and with 50 or fewer rows nothing is.
        db.execSQL(String.format("DELETE FROM %s " +
                "WHERE ROWID IN (SELECT ROWID FROM %s ORDER BY ROWID DESC LIMIT -1 OFFSET %d)", "surveyresponse", "surveyresponse", MAX_RESPONSE_RECORD_COUNT));
    }

    /**
     * Synchronized so that two threads calling at once cannot both open a helper; an opening
     * failure leaves database null, and the next call tries again.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) throws SQLiteException {
        if(database == null) {
            AdStorageDbHelper helper = new AdStorageDbHelper(context);
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Loads the first record from the survey responses queue.
     * @param context
     * @return data in Bundle or null, if no record exists
     */
    public Bundle getFistSurveyResponseRecord(Context context) {
        // Returns one row with no ORDER BY, so which queued response comes first is left to
        // SQLite.
        Logger2.debug(logTag, "getFistSurveyResponseRecord()");
        Bundle data = null;
        Cursor cursor = null;
        
        try {
            SQLiteDatabase db = getDatabase(context);

            cursor = db.query("surveyresponse",
                    AdStorageDbHelper.AdStorageContract.SurveyResponse.ALL_COLUMN_NAMES,
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null, // The sort order
                    "1"); // only first record

            // Columns are read by position, so this code relies on ALL_COLUMN_NAMES listing
            // surveyid, responseuri, responseid, correlationid, ispartial and json in that order.
            if (cursor.moveToFirst()) {
                data = new Bundle();
                // The returned Bundle uses lowercase keys, unlike the camelCase keys
                // addSurveyResponse reads; removeSurveyResponseRecord expects these lowercase
                // keys, so the Bundle from here can be passed to it unchanged.
                data.putString("surveyid", cursor.getString(0));
                data.putString("responseuri", cursor.getString(1));
                final String responseId = cursor.getString(2);
                data.putString("responseid", responseId);
                String correlationId = cursor.getString(3);
                if (!TextUtils.isEmpty(correlationId)) {
                    data.putString("correlationid", correlationId);
                }
                data.putInt("ispartial", cursor.getInt(4));
                data.putString("json", cursor.getString(5));

                Logger2.debug(logTag, "getFistSurveyResponseRecord(): id=" + responseId);
            }
        } catch (SQLiteException e) {
            // A query failure is only logged, and the method returns null exactly as it does for
            // an empty table.
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return data;
    }

    /**
     *
     * @param context
     * @param data
     * @param allWithSurveyId if true, all responses with surveyId in data are deleted. Otherwise delete responseId in data.
     */
    public void removeSurveyResponseRecord(Context context, Bundle data, boolean allWithSurveyId) {
        // With allWithSurveyId set, every queued response for that survey is removed, not just the
        // one that was read; otherwise only rows whose responseid matches are deleted.
        Logger2.debug(logTag, "removeSurveyResponseRecord()");
        try {
            SQLiteDatabase db = getDatabase(context);
            if (allWithSurveyId) {
                final String surveyId = data.getString("surveyid");
                Logger2.debug(logTag, "removeSurveyResponseRecord(): all for surveyid=" + surveyId);
                db.delete("surveyresponse", "surveyid=?", new String[]{surveyId});
            } else {
                final String responseId = data.getString("responseid");
                Logger2.debug(logTag, "removeSurveyResponseRecord(): responseid=" + responseId);
                db.delete("surveyresponse", "responseid=?", new String[]{responseId});
            }
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
    }
    
    /**
     * Deletes all pending survey responses, failing downloads and tracking records.
     * @param context
     */
    public void onPermanentAccountError(Context context) {
        // All three deletes share one try block, so if an earlier delete throws, the later tables
        // are left untouched.
        Logger2.debug(logTag, "onPermanentAccountError()");
        try {
            SQLiteDatabase db = getDatabase(context);
            db.delete("surveyresponse", null, null);
            
            db.delete("failingdownload", null, null);

            db.delete("tracking", null, null);
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
    }
    
    /**
     * Clears both resource tables; survey responses, failing downloads and tracking rows are kept.
     */
    public void onSubscriberChanged(Context context) {
        Logger2.debug(logTag, "onSubscriberChanged()");
        try {
            SQLiteDatabase db = getDatabase(context);
            db.delete("resources", null, null);
            db.delete("cresources", null, null);
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
    }

    /**
     * Deletes by primary id, so an id that no longer exists simply deletes no rows.
     */
    public void removeFailingRecord(Context context, long failingId) {
        Logger2.debug(logTag, "removeFailingRecord()");
        try {
            getDatabase(context).delete("failingdownload", "failureid=?", new String[]{String.valueOf(failingId)});
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
    }

    /**
     * Projection columns of the failing download table joined into one string.
     */
    protected String getFailingDownloadProjectionColumns() {
        // The joined column list becomes the SELECT list of the raw queries below, so its first
        // two columns must be the id and the blob that convertFailingRecords reads.
        return TextUtils2.join(Arrays.asList(AdStorageDbHelper.AdStorageContract.FailingDownload.PROJECTION_COLUMN_NAMES));
    }

    /**
     * Hands every failing download older than maxFailingAgeDays to the converter, which adds the
     * results to outData.
     */
    public void getOldFailingRecords(Context context, FailingRecordConverter converter, List<?> outData) {
        Logger2.debug(logTag, "getOldFailingRecords()");
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getDatabase(context);
            
            // julianday() is now, and creationdate is milliseconds, so dividing by 1000 gives unix
            // seconds; a row created six days ago gives a difference of about 6.0, which is
            // greater than 5, so it is selected.
            cursor = db.rawQuery(
                    String.format(
                            "SELECT %s FROM %s WHERE (julianday()-julianday(datetime(%s/1000, \"unixepoch\")))>%d", 
                            getFailingDownloadProjectionColumns(),
                            "failingdownload",
                            "creationdate",
                            maxFailingAgeDays
                            ),
                    null);
            convertFailingRecords(db, cursor, converter, outData);

        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    
    /**
     * Returns the rows that fall outside the newest limit rows by ROWID; with 12 rows and limit
     * 10, the two oldest are converted, and with limit 0 every row is.
     */
    public void getFailingRecordsBeyondLimit(Context context, FailingRecordConverter converter, int limit, List<?> outData) {
        Logger2.debug(logTag, String.format("getFailingRecordsBeyondLimit(%d)", limit));
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getDatabase(context);
            
            cursor = db.rawQuery(
                    String.format(
                            "SELECT %s FROM %s " +
                            "ORDER BY ROWID DESC LIMIT -1 OFFSET %d", 
                            getFailingDownloadProjectionColumns(),
                            "failingdownload",
                            limit
                            ),
                    null);
            convertFailingRecords(db, cursor, converter, outData);

        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    
    /**
     * Newest first by failureid, and at most maxRecords rows; the limit is passed to query as a
     * string.
     */
    public void getFailingRecords(Context context, FailingRecordConverter converter, int maxRecords, List<?> outData) {
        Logger2.debug(logTag, "getFailingRecords()");
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getDatabase(context);
            
            cursor = db.query("failingdownload",
                    AdStorageDbHelper.AdStorageContract.FailingDownload.PROJECTION_COLUMN_NAMES,
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    "failureid DESC", // The sort order
                    String.valueOf(maxRecords)); // maximum number of records
            
            convertFailingRecords(db, cursor, converter, outData);
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    
    /**
     * Reads column 0 as the record id and column 1 as the blob, and lets the converter append
     * whatever it produces to outData.
     */
    private void convertFailingRecords(SQLiteDatabase db, Cursor cursor, FailingRecordConverter converter, List<?> outData) throws SQLiteException {
        List<String> ids = new ArrayList<String>();

        while (cursor.moveToNext()) {
            final long recordId = cursor.getLong(0);
            final byte[] data = cursor.getBlob(1);
            Logger2.debug(logTag, String.format("getFailingRecords: Converting id=%d", recordId));
            // A false return marks the record as unusable; it is collected here and deleted after
            // the loop rather than returned again later.
            final boolean isRecordConverted = converter.onConvertFailingRecord(recordId, data, outData);
            if (!isRecordConverted) {
                ids.add(String.valueOf(recordId));
            }
        }

        if (ids.size() > 0) {
            // The ids come from cursor longs, so the joined list holds only digits and commas, for
            // example 4,7,9.
            final String idString = TextUtils.join(",", ids);
            Logger2.debug(logTag, String.format("getFailingRecords: Could not convert IDs %s", idString));
            if (!TextUtils.isEmpty(idString)) {
                // This delete runs while the caller still holds the cursor open; the caller closes
                // it in its finally block.
                db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s)", "failingdownload", "failureid", idString));
            }
        }
    }
    
    /**
     * Stores the blob with the current time in milliseconds, which getOldFailingRecords later
     * compares against maxFailingAgeDays; returns the new row id or -1.
     */
    public long addFailingRecord(Context context, byte[] data) {

        long rowId = -1;

        try {
            SQLiteDatabase db = getDatabase(context);
            
            ContentValues initialValues = new ContentValues();
            
            initialValues.put("creationdate", System.currentTimeMillis());
            initialValues.put("addata", data);

            rowId = db.insert("failingdownload", null, initialValues);

            Logger2.debug(logTag, "addFailingRecord(): rowId==" + rowId);
        } catch (SQLiteException e) {
            Logger2.debug(logTag, "addFailingRecord(): exception");
            Logger2.printStackTraceIfDebuggable(e);
        }
        
        return rowId;
    }

    /**
     * Returns the first tracking row in SQLite's default order as a Bundle with trackingid, json,
     * creationdate and an optional correlationid, or null when the table is empty or the query
     * fails.
     */
    public Bundle getFistTrackingRecord(Context context) {
        Logger2.debug(logTag, "getFistTrackingRecord()");
        Bundle data = null;
        Cursor cursor = null;
        
        try {
            SQLiteDatabase db = getDatabase(context);

            cursor = db.query("tracking",
                    AdStorageDbHelper.AdStorageContract.Tracking.PROJECTION_COLUMN_NAMES,
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null, // The sort order
                    "1"); // only first record

            if (cursor.moveToFirst()) {
                data = new Bundle();
                // Columns are read by position, so this code relies on the Tracking projection
                // listing id, json, creation date and correlation id in that order.
                final long trackingId = cursor.getLong(0);
                final String trackingData = cursor.getString(1);
                final long creationDate = cursor.getLong(2);
                String correlationId = null;
                // The isNull check keeps a stored NULL out of the Bundle, so callers can test for
                // the key's presence instead of a null value.
                if(!cursor.isNull(3)) {
                    correlationId = cursor.getString(3);
                }
                data.putLong("trackingid", trackingId);
                data.putString("json", trackingData);
                data.putLong("creationdate", creationDate);
                if (correlationId != null) {
                    data.putString("correlationid", correlationId);
                }

                Logger2.debug(logTag, String.format("getFistTrackingRecord(): id=%d, data=%s", trackingId, trackingData));
            }
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return data;
    }

    /**
     * timestamp must not be null: getTime would throw a NullPointerException, which the
     * SQLiteException handler does not catch.
     */
    public long addTrackingRecord(Context context, String trackingData, Date timestamp, String correlationId) {
        long rowId = -1;

        try {
            SQLiteDatabase db = getDatabase(context);
            
            ContentValues initialValues = new ContentValues();
            // Stored as epoch milliseconds, the unit that maintainTrackingRecordCount's age check
            // divides by 1000.
            initialValues.put("creationdate", timestamp.getTime());
            initialValues.put("json", trackingData);
            
            if (correlationId != null) {
                initialValues.put("correlationid", correlationId);
            }

            rowId = db.insert("tracking", null, initialValues);

            Logger2.debug(logTag, "addTrackingRecord(): rowId==" + rowId);
        } catch (SQLiteException e) {
            Logger2.debug(logTag, "addTrackingRecord(): exception");
            Logger2.printStackTraceIfDebuggable(e);
        }
        
        return rowId;
    }
    
    /**
     * Removes tracking records beyond the record limit and those older than the maximum age.
     * @param context
     */
    public void maintainTrackingRecordCount(Context context) {
        Logger2.debug(logTag, "maintainTrackingRecordCount(): Removing records beyond limit");
        try {
            SQLiteDatabase db = getDatabase(context);
            // Keeps the 100 highest ROWIDs; with 130 rows, the 30 oldest are deleted.
            db.execSQL(String.format("DELETE FROM %s " +
                    "WHERE ROWID IN (SELECT ROWID FROM %s ORDER BY ROWID DESC LIMIT -1 OFFSET %d)", "tracking", "tracking", trackingRecordLimit));
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
        Logger2.debug(logTag, "maintainTrackingRecordCount(): Removing old records");
        try {
            SQLiteDatabase db = getDatabase(context);
            // Removes rows whose creationdate is more than five days before now; a row 5.5 days
            // old gives 5.5 > 5 and is removed.
            db.execSQL(String.format("DELETE FROM %s WHERE (julianday()-julianday(datetime(%s/1000, \"unixepoch\")))>%d", 
                    "tracking", "creationdate", trackingMaxAgeDays));
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
    }

    public void removeTrackingRecord(Context context, Bundle data) {
        Logger2.debug(logTag, "removeTrackingRecord()");
        try {
            SQLiteDatabase db = getDatabase(context);
            
            // getLong returns 0 when the key is missing, so a Bundle without trackingid deletes
            // only a row whose id is 0, if one exists.
            final long trackingId = data.getLong("trackingid");
            Logger2.debug(logTag, "removeTrackingRecord(): id=" + String.valueOf(trackingId));
            db.delete("tracking", "trackingid=?", new String[]{String.valueOf(trackingId)});
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
    }

    /**
     * New rows start with isdownloading set to 1 and downloadedby set to the campaign, so
     * deleteExclusiveResources can find them if that campaign is dropped before the download
     * finishes.
     */
    public boolean addResourceRecord(Context context, String resourceId, boolean hasAdHocId, long campaignId) {
        boolean result = false;
        long rowId = -1;

        try {
            SQLiteDatabase db = getDatabase(context);
            
            ContentValues initialValues = new ContentValues();
            initialValues.put("resourceid", resourceId);
            initialValues.put("hasadhocid", hasAdHocId ? 1 : 0);
            initialValues.put("isdownloading", 1);
            initialValues.put("downloadedby", campaignId);

            rowId = db.insert("resources", null, initialValues);

            // true only when insert produced a row; insert reports a failure, such as a
            // conflicting existing row, as -1.
            result = rowId != -1;
        } catch (SQLiteException e) {
            Logger2.debug(logTag, String.format("addResourceRecord(): record fo %s already exists", resourceId));
            Logger2.printStackTraceIfDebuggable(e);
        }

        Logger2.debug(logTag, String.format("addResourceRecord(): %s inserted = %b", resourceId, result));
        return result;
    }

    /**
     * Updates every row with this resourceId; the success flag is only logged, so callers cannot
     * tell whether a row matched.
     */
    public void setResourceRecordDownloadingState(Context context, String resourceId, boolean isDownloading, long downloadedBy) {
        boolean result = false;

        try {
            SQLiteDatabase db = getDatabase(context);
            
            ContentValues updateValues = new ContentValues();
            updateValues.put("isdownloading", isDownloading ? 1 : 0);
            updateValues.put("downloadedby", downloadedBy);
            result = db.update("resources", 
                    updateValues, 
                    "resourceid=?", 
                    new String[]{resourceId}) > 0;

            Logger2.debug(logTag, String.format("setResourceRecordDownloadingState(): %s updated = %b to %b", resourceId, result, isDownloading));
        } catch (SQLiteException e) {
            Logger2.debug(logTag, String.format("setResourceRecordDownloadingState(): could not update %s record", resourceId));
            Logger2.printStackTraceIfDebuggable(e);
        }
    }
    
    /**
     * Links a campaign's key to a resource id; getResourceIdForKey and getCampaignResourceMap read
     * these links back.
     */
    public boolean addCampaignResourceRecord(Context context, long campaignId, String resourceId, String key) {
        boolean result = false;
        long rowId = -1;

        try {
            SQLiteDatabase db = getDatabase(context);
            
            ContentValues initialValues = new ContentValues();
            initialValues.put("campaignid", campaignId);
            initialValues.put("resourceid", resourceId);
            initialValues.put("pkey", key);

            rowId = db.insert("cresources", null, initialValues);
            result = rowId != -1;
        } catch (SQLiteException e) {
            Logger2.debug(logTag, String.format("addCampaignResourceRecord(): record for %s already exists", resourceId));
            Logger2.printStackTraceIfDebuggable(e);
        }

        Logger2.debug(logTag, String.format("addCampaignResourceRecord(): %s inserted = %b", resourceId, result));
        return result;
    }
    
    /**
     * The campaign id is formatted into the WHERE clause as a number, while the key is bound as a
     * parameter; returns the first match or null.
     */
    public String getResourceIdForKey(Context context, long campaignId, String key) {
        String resourceId = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getDatabase(context);
            
            cursor = db.query("cresources",
                    new String[]{"resourceid"},
                    String.format("%s=%d AND %s=?", "campaignid", campaignId, "pkey"), // The columns for the WHERE clause
                    new String[]{key}, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null, // The sort order
                    "1"); // only first record

            if (cursor.moveToFirst()) {
                resourceId = cursor.getString(0);

                Logger2.debug(logTag, String.format("getResourceIdForKey(): campaignId=%d, key=%s returns %s", campaignId, key, resourceId));
            }
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return resourceId;
    }
    
    /**
     * Removes all key links of the campaign; the resources rows themselves stay until
     * deleteExpiredUnusedResources finds them unreferenced.
     */
    public void deleteCampaignResourceRecords(Context context, long campaignId) {
        try {
            getDatabase(context).delete("cresources", 
                    String.format("%s=%d", "campaignid", campaignId), 
                    null);
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
    }
    
    /**
     * Finds resources last downloaded by this campaign that are either ad hoc or still
     * downloading, deletes those rows, and returns their ids.
     */
    public ArrayList<String> deleteExclusiveResources(Context context, long campaignId) {
        ArrayList<String> resourceList = new ArrayList<String>();
        Cursor cursor = null;
        
        try {
            final String where = String.format("%s=%d AND (%s=1 OR %s=1)", "downloadedby", campaignId, "hasadhocid", "isdownloading");
            
            cursor = getDatabase(context).query("resources",
                    new String[]{"resourceid"},
                    where, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null, // The sort order
                    null); // get all records

            while (cursor.moveToNext()) {
                final String resourceId = cursor.getString(0);

                Logger2.debug(logTag, String.format("deleteExclusiveResources: campaignId=%d, resourceId=%s", campaignId, resourceId));
                resourceList.add(resourceId);
            }
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }

        // The delete runs only when the query found something, and it uses the same condition as
        // the query, so the returned ids match the deleted rows.
        if (!resourceList.isEmpty()) {
            try {
                getDatabase(context).delete("resources",
                        String.format("%s=%d AND (%s=1 OR %s=1)", "downloadedby", campaignId, "hasadhocid", "isdownloading"),
                        null);
            } catch (SQLiteException e) {
                Logger2.printStackTraceIfDebuggable(e);
                // If the delete fails, the list is cleared, so a non-empty result always means the
                // rows are gone.
                resourceList.clear();
                Logger2.debug(logTag, "deleteExclusiveResources: Could not delete resource records");
            }
        }
        
        return resourceList;
    }

    /**
     * Builds key to resourceId pairs for one campaign; if two rows share a key, the one read later
     * wins.
     */
    public Map<String, String> getCampaignResourceMap(Context context, long campaignId) {

    	Map<String, String> resourceList = new HashMap<String, String>();
        Cursor cursor = null;
        
        try {
            final String where = String.format("%s=%d", "campaignid", campaignId);
            
            cursor = getDatabase(context)
            		.query("cresources",
                    new String[]{"pkey", "resourceid"},
                    where, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null, // The sort order
                    null); // get all records

            while (cursor.moveToNext()) {
                final String key = cursor.getString(0);
                final String resourceId = cursor.getString(1);

                Logger2.debug(logTag, String.format(
                		"getCampaignResourceMap: campaignId=%d, key=%s, resourceId=%s", 
                		campaignId, key, resourceId));
                resourceList.put(key, resourceId);
            }
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return resourceList;
    }

    
    /**
     * Three steps run in order: stamp unreferenced idle resources with the current time, clear the
     * stamp on ones a campaign references again, then collect and delete those stamped longer ago
     * than the configured number of days.
     */
    public ArrayList<String> deleteExpiredUnusedResources(Context context) {
        ArrayList<String> resourceList = new ArrayList<String>();
        Cursor cursor = null;
        
        // Sets bunuseddate to now only on rows that are not downloading, not yet stamped and have
        // no cresources row with the same resourceid; the timestamp is fixed when the string is
        // built.
        String setUnusedDateSql = String.format(
                "UPDATE %s SET %s=%d " +
                "WHERE %s=0 AND %s IS NULL AND " +
                    "(SELECT COUNT(%s) FROM %s WHERE %s.%s=%s.%s)=0",
                "resources",
                "bunuseddate", System.currentTimeMillis(),
                "isdownloading",
                    "bunuseddate",
                "campaignid", 
                    "cresources", "cresources", "resourceid", "resources", "resourceid"
                );
        
        // Reverses the stamp for resources that a campaign has linked again since they were
        // marked, so their age count starts over the next time they become unused.
        String clearUnusedDateSql = String.format(
                "UPDATE %s SET %s=null " +
                "WHERE %s=0 AND %s IS NOT NULL AND " +
                    "(SELECT COUNT(%s) FROM %s WHERE %s.%s=%s.%s)>0",
                "resources",
                "bunuseddate",
                "isdownloading",
                    "bunuseddate",
                "campaignid", 
                    "cresources", "cresources", "resourceid", "resources", "resourceid"
                );
        
        // A setting of 3 means a resource stamped 4 days ago gives 4 > 3 and is deleted, while one
        // stamped 2 days ago is kept.
        final int days = AppConfig.getInstance().getInt("keep_unused_resources_for_days", defaultUnusedResourceDays);
        final String unusedWherePartString = String.format("%s IS NOT NULL AND (julianday()-julianday(datetime(%s/1000, \"unixepoch\")))>%d", 
                "bunuseddate", "bunuseddate", days);
        String selectExpiredResources = String.format("SELECT %s FROM %s WHERE %s", "resourceid", "resources", unusedWherePartString);
        // The delete reuses the exact condition of the select so that the returned ids match the
        // removed rows, apart from changes made between the two statements.
        String deleteExpiredSql = String.format("DELETE FROM %s WHERE %s", "resources", unusedWherePartString);
        
        try {
            SQLiteDatabase db = getDatabase(context);

            // The stamp must run before the clear and the select; otherwise resources that just
            // became unused would wait one more call to be stamped.
            db.execSQL(setUnusedDateSql);
            db.execSQL(clearUnusedDateSql);
            
            cursor = db.rawQuery(
                    selectExpiredResources,
                    null);

            while (cursor.moveToNext()) {
                final String resourceId = cursor.getString(0);

                Logger2.debug(logTag, String.format("deleteExpiredUnusedResources: Expired resource found with resourceId=%s", resourceId));
                resourceList.add(resourceId);
            }
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }

        if (!resourceList.isEmpty()) {
            try {
                getDatabase(context).execSQL(deleteExpiredSql);
            } catch (SQLiteException e) {
                Logger2.printStackTraceIfDebuggable(e);
                // Clearing the list on a failed delete tells the caller that nothing was removed.
                resourceList.clear();
                Logger2.debug(logTag, "deleteExpiredUnusedResources: Could not delete unused resource records");
            }
        } else {
            Logger2.debug(logTag, "deleteExpiredUnusedResources: No unused resources found");
        }
        
        return resourceList;
    }

    /**
     * Lists every resource id in the table whatever its state, and returns an empty list when the
     * query fails.
     */
    public ArrayList<String> getAllResources(Context context) {
        Cursor cursor = null;
        ArrayList<String> resourceList = new ArrayList<String>();

        try {
            SQLiteDatabase db = getDatabase(context);
            cursor = db.query("resources", 
                    new String[]{"resourceid"}, 
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null, // The sort order
                    null); // Don't limit to given number of records
            
            while (cursor.moveToNext()) {
                resourceList.add(cursor.getString(0));
            }
            
        } catch (SQLiteException e) {
            Logger2.printStackTraceIfDebuggable(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        
        return resourceList;
    }
}
