/*
 * Keeps device log periods (start date, optional end date, mode type, sent flag) in the
 * "DeviceLog" table, storing Calendar values as epoch milliseconds and rebuilding them on read. A
 * log with a null end_date counts as open: getCurrentLog returns the open log and deletes any
 * older extra open ones, while getUnsentLogs returns closed logs not yet sent, both ordered by
 * start date.
 */
package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.callator.mobile.model.DeviceLog;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceLogDao extends BaseDao {

   private static final String COLUMN_START_DATE = "start_date";
   private static final String COLUMN_END_DATE = "end_date";
   private static final String COLUMN_MODE_TYPE = "mode_type";
   private static final String COLUMN_SENT = "sent";

   @Override
   protected ContentValues convertToContentValues(Object dataObject) {
      return toContentValues((DeviceLog) dataObject);
   }

   public DeviceLogDao(Context context) {
      super(context);
   }

   @Override
   protected List<DeviceLog> convertFromCursor(Cursor cursor) {
      /** Simple conversion to DTO
       *
       */
   	List<DeviceLog> deviceLogs = new ArrayList<DeviceLog>();
      int idIndex = cursor.getColumnIndex("_id");
      int startDate = cursor.getColumnIndex(COLUMN_START_DATE);
      int endDate = cursor.getColumnIndex(COLUMN_END_DATE);
      int sent = cursor.getColumnIndex(COLUMN_SENT);
      int modeType = cursor.getColumnIndex(COLUMN_MODE_TYPE);

      if (cursor != null && cursor.moveToFirst()) {
         do {
            int count = 0;
            count++;
         	DeviceLog l = new DeviceLog();
            l.setId(cursor.getLong(idIndex));
             
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cursor.getLong(startDate));
         	l.setStartDate(cal);//TODO: check timezones
            
            // An open log has a null end_date, which Cursor.getLong reads as 0, so only a positive
            // value sets an end date.
            long endDateValue = cursor.getLong(endDate);
            if (endDateValue > 0) {
	            cal = Calendar.getInstance();
	            cal.setTimeInMillis(cursor.getLong(endDate));//TODO: check timezones
	            l.setEndDate(cal);
            }

            // Only a stored value of exactly 1 counts as sent.
            l.setSent(cursor.getInt(sent) == 1);
            l.setModeType(cursor.getString(modeType));
         	
         	deviceLogs.add(l);
         } while (cursor.moveToNext());
      }
 
      return deviceLogs;
   }

   protected ContentValues toContentValues(final DeviceLog deviceLog) {
   	
   	ContentValues values = new ContentValues();
   	
   	values.put(COLUMN_START_DATE, deviceLog.getStartDate().getTime().getTime());
   	
   	// Leaving the end date out keeps the column null, which is the condition getCurrentLog
   	// searches for.
   	if (deviceLog.getEndDate() != null) {
   		values.put(COLUMN_END_DATE, deviceLog.getEndDate().getTime().getTime());
   	}
   	
   	values.put(COLUMN_SENT, deviceLog.getSent());
   	values.put(COLUMN_MODE_TYPE, deviceLog.getModeType());
   	return values;
   }
   
   @Override
   protected String getTableName() {
      return "DeviceLog";
   }

	/**
	 * Results are ordered by start date, so the last entry is the most recently started. Example:
	 * three open logs delete the first two and return the third; none returns null.
	 */
	public DeviceLog getCurrentLog() {
		List<DeviceLog> logs = findBy(COLUMN_END_DATE + " is null", null, COLUMN_START_DATE);
		DeviceLog result = null;
		if (logs.size() == 1) {
			result = logs.get(0);
		} else if (logs.size() > 1) {
			Logger2.error("DeviceDao", "We have " + logs.size() + " device logs without end date!");
			for (int i = 0; i < logs.size() - 1; i++) {
				delete(logs.get(i));
			}//delete all but last
			result = logs.get(logs.size() - 1);
		}
		return result;
	}

	public List<DeviceLog> getUnsentLogs() {
		// Only closed logs (end date set) whose sent column is 0, oldest start first.
		List<DeviceLog> logs = findBy(COLUMN_END_DATE + " is not null and " + COLUMN_SENT + " = 0", null, COLUMN_START_DATE);
		return logs;
	}
}
