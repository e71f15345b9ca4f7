package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callator.mobile.model.ad.trigger.events.AdTriggerEvent;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEvent2;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEventBatch;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEventType;
import com.callator.mobile.utils.DateUtils;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.time.TimeRange;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Access Object for storing and retrieving ad trigger events
 * from persistence
 */
public class AdTriggerEventsDao extends BaseDao {
   private static final String TAG = "AdTriggerEventsDao";

   private static final String PAIR_SEPARATOR = ";";
   private static final String COLUMN_UTC_TIMESTAMP = "utc_timestamp";
   private static final String COLUMN_TIMEZONE_OFFSET = "timezone_offset";
   private static final String COLUMN_TYPE = "type";
   private static final String COLUMN_PARAMS = "params";

   @Override
   protected ContentValues convertToContentValues(Object dataObject) {
      return toContentValues((AdTriggerEvent) dataObject);
   }

   public AdTriggerEventsDao(Context context) {
      super(context);
   }

   /**
    * Gets a batch of ad trigger events from persistence to be sent to the server in the next
    * batch upload
    *
    * @return A list of events to be sent to the server
    */
   public AdTriggerEventBatch getBatch() {

      // Only one UTC day is returned per call; older days are reached by deleting each batch after
      // upload.
      TimeRange batchRange = getBatchRange();
      return loadBatch(batchRange);
   }

   /**
    * Deletes ad trigger event batch and thereby cleans the persistence storage
    *
    * @param batch Ad trigger event batch to be deleted
    */
   public void deleteBatch(final AdTriggerEventBatch batch) {
      doInTransaction(new DatabaseCallback<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            // Half-open range matching the load query, so exactly the uploaded day's rows are
            // deleted.
            String whereClause = String.format("%s >= ? and %s < ?",
                    COLUMN_UTC_TIMESTAMP, COLUMN_UTC_TIMESTAMP);
            String[] whereArgs = new String[] {String.valueOf(batch.getTimeRange().getStart()),
                    String.valueOf(batch.getTimeRange().getEnd())};
            int deleted = database.delete(getTableName(), whereClause, whereArgs);
            Logger2.debug(TAG, String.format(
               "Deleted %s raw ad trigger events from batch where UTC time between %s and %s",
               deleted, new Date(batch.getTimeRange().getStart()).toString(),
                       new Date(batch.getTimeRange().getEnd()).toString()));
            return null;
         }
      });

   }

   /**
    * Gets a time range that UTC millis timestamps of ad trigger events fit into
    * for the next batch upload. The time range covers one UTC day from 0:00
    * to 23:59.999 UTC for the latest available UTC date that is _not_ today.
    *
    * @return Time range for the next batch upload
    */
   private TimeRange getBatchRange() {
      AdTriggerEvent latestEvent = getLatestEvent();

      TimeRange batchRange;
      if (latestEvent == null) {
         // No event before today gives a zero-length range, which loadBatch returns as an empty
         // batch.
         batchRange = new TimeRange(0, 0);
      } else {
         // E.g. an event at 2015-02-23 16:05 UTC gives the range from 2015-02-23 00:00 UTC up to,
         // excluding, 2015-02-24 00:00 UTC.
         long batchStartTime = DateUtils.startOfUtcDay(latestEvent.getTimestamp().getTime());
         batchRange = new TimeRange(
            batchStartTime,
            DateUtils.addDays(batchStartTime,1));
      }

      return batchRange;
   }

   /**
    * Gets and loads ad trigger event batch for the respective time range from
    * persistence. Note: counts the events grouped by UTC date, hour, type and
    * timezone offset.
    *
    *
    * @return Ad Trigger event batch that includes a list of event and respective UTC time range
    */
   private AdTriggerEventBatch loadBatch(final TimeRange range) {

      if (range.getLength() == 0) {
         return new AdTriggerEventBatch();
      } else {
         return doWithoutTransaction(new DatabaseCallback<AdTriggerEventBatch>() {
            @Override
            public AdTriggerEventBatch execute(SQLiteDatabase database) {

               /**
                * Creates a batch of events for the requests on success:
                * date (string)    hour (string)     event type    timezone    count
                * 20150223          16               29            +120        377
                */
               final String sqlQuery = "SELECT "
                       + String.format("strftime('%%Y%%m%%d', %s / 1000, 'unixepoch') as date, ", COLUMN_UTC_TIMESTAMP)
                       + String.format("strftime('%%H', %s / 1000, 'unixepoch') as hour, ", COLUMN_UTC_TIMESTAMP)
                       + String.format("%s, %s, count(*) as count ", COLUMN_TYPE, COLUMN_TIMEZONE_OFFSET)
                       + String.format("FROM %s ", getTableName())
                       + String.format("WHERE %s >= ? and %s < ?", COLUMN_UTC_TIMESTAMP, COLUMN_UTC_TIMESTAMP)
                       + String.format("GROUP BY date, hour, %s, %s;", COLUMN_TYPE, COLUMN_TIMEZONE_OFFSET);
               String[] queryArgs = new String[]{String.valueOf(range.getStart()), String.valueOf(range.getEnd())};
               Cursor cursor = database.rawQuery(sqlQuery, queryArgs);
               List<AdTriggerEvent2> events = new ArrayList<>();
               try {
                  if (cursor.moveToFirst()) {
                     do {
                        AdTriggerEvent2 event = new AdTriggerEvent2();
                        event.setDate(cursor.getString(cursor.getColumnIndex("date")));
                        // strftime '%H' yields a zero-padded string like "07", which
                        // Integer.valueOf parses to 7.
                        event.setHour(Integer.valueOf(cursor.getString(cursor.getColumnIndex("hour"))));
                        event.setType(AdTriggerEventType.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE))));
                        event.setTimezoneOffset(cursor.getInt(cursor.getColumnIndex(COLUMN_TIMEZONE_OFFSET)));
                        event.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                        events.add(event);
                     } while (cursor.moveToNext());
                  }
               } finally {
                  cursor.close();
               }

               return new AdTriggerEventBatch(events, range);
            }
         });
      }
   }

   /**
    * Returns latest ad trigger event from persistence or null if non was found
    * @return Ad trigger event with latest UTC timestamp
    */
   private AdTriggerEvent getLatestEvent() {

      // Today's events are excluded so an incomplete day is never uploaded.
      final long startOfToday = DateUtils.startOfUtcDay(new Date().getTime());

      return doWithoutTransaction(new DatabaseCallback<AdTriggerEvent>() {
         @Override
         public AdTriggerEvent execute(SQLiteDatabase database) {
            String rawQuery = String.format(
               "select * from %s where %s < ? order by %s desc limit 1;",
                    getTableName(), COLUMN_UTC_TIMESTAMP, COLUMN_UTC_TIMESTAMP);

            String[] params = new String[]{String.valueOf(startOfToday)};
            Cursor cursor = database.rawQuery(rawQuery,
               params);

            try {
               List<AdTriggerEvent> events = convertFromCursor(cursor);
               if (events.size() == 0) {
                  return null;
               } else {
                  return events.get(0); // take first row which is the latest
                  // because of order by clause
               }
            } finally {
               cursor.close();
            }
         }
      });
   }

   @Override
   protected List<AdTriggerEvent> convertFromCursor(Cursor cursor) {

      /** Simple conversion to DTO
       *
       */
      List<AdTriggerEvent> campaignInfos = new ArrayList<>();

      // Indexes are read before the null check below, so a null cursor throws here anyway.
      int idIndex = cursor.getColumnIndex("_id");
      int timestampIndex = cursor.getColumnIndex(COLUMN_UTC_TIMESTAMP);
      int timezoneOffsetIndex = cursor.getColumnIndex(COLUMN_TIMEZONE_OFFSET);
      int typeIndex = cursor.getColumnIndex(COLUMN_TYPE);
      int paramsIndex = cursor.getColumnIndex(COLUMN_PARAMS);

      if (cursor != null && cursor.moveToFirst()) {
         do {
            AdTriggerEvent ati = new AdTriggerEvent();
            ati.setId(cursor.getLong(idIndex));
            long timestamp = cursor.getLong(timestampIndex);
            int timezoneOffset = cursor.getInt(timezoneOffsetIndex);
            ati.setTimestamp(new Date(timestamp));
            ati.setTimeZoneOffset(timezoneOffset);
            ati.setType(AdTriggerEventType.valueOf(cursor
                    .getInt(typeIndex)));
            ati.setParams(parseParams(cursor.getString(paramsIndex)));
            Logger2.debug(TAG, String.format("AdTriggerEvent read from persistance as %s=", ati));
            campaignInfos.add(ati);
         } while (cursor.moveToNext());
      }

      return campaignInfos;
   }

   protected ContentValues toContentValues(final AdTriggerEvent ati) {

      ContentValues values = new ContentValues();

      values.put(COLUMN_UTC_TIMESTAMP, ati.getTimestamp().getTime());
      values.put(COLUMN_TIMEZONE_OFFSET, ati.getTimeZoneOffset());
      values.put(COLUMN_TYPE, ati.getType().getValue());
      values.put(COLUMN_PARAMS, formatParams(ati.getParams()));

      Logger2.debug(TAG, String.format("Persisting %s as [%s=%s, %s=%s, %s=%s]",
         ati, COLUMN_TYPE, values.get(COLUMN_TYPE), COLUMN_UTC_TIMESTAMP, values.get(COLUMN_UTC_TIMESTAMP),
              COLUMN_TIMEZONE_OFFSET, values.get(COLUMN_TIMEZONE_OFFSET)));

      return values;
   }

   @Override
   protected String getTableName() {
      return "AdTriggerEvents";
   }

   private HashMap<String, String> parseParams(String paramsString) {

      HashMap<String, String> resultParams = new HashMap<>();
      if (paramsString != null) {
         // Split on ";" then "=": "a=1;b=;c" yields a=1 and b="" and skips c; a value containing
         // "=" gives more than two parts and the pair is dropped.
         String[] params = paramsString.split(";");
         for (String param : params) {
            if (!param.contains("=")) {
               continue;
            }
            String[] keyValuePair = param.split("=");

            //value
            if (keyValuePair.length == 2) {
               resultParams.put(keyValuePair[0], keyValuePair[1]);
            } else if (keyValuePair.length == 1 && !TextUtils2.isBlank(keyValuePair[0])) {
               //value not set
               resultParams.put(keyValuePair[0], "");
            }
         }
      }

      return resultParams;
   }

   private String formatParams(Map<String, String> paramsMap) {

      if (paramsMap == null) {
         return "";
      }

      if (paramsMap.size() == 0) {
         return "";
      }

      StringBuilder sb = new StringBuilder();
      for (String key : paramsMap.keySet()) {
         // Keys or values containing ";" or "=" will not read back the same, and a null value is
         // written as "null".
         sb.append(key).append("=").append(paramsMap.get(key)).append(PAIR_SEPARATOR);
      }

      String paramsString = sb.toString();

      //cut last PAIR_SEPARATOR
      return paramsString.substring(0, paramsString.length() - PAIR_SEPARATOR.length());
   }
}
