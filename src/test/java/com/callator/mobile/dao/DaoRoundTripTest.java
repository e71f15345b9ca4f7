package com.callator.mobile.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callator.mobile.dao.schema.SqlMigrations;
import com.callator.mobile.dao.schema.migration.MigrationStep;
import com.callator.mobile.model.DeviceLog;
import com.callator.mobile.model.ad.trigger.AdTriggerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Rows written by the DAOs read back the same from the schema the migrations build (below the
 * database helper, which logs through the configuration).
 */
@RunWith(RobolectricTestRunner.class)
public class DaoRoundTripTest {

    private SQLiteDatabase db;

    @Before
    public void buildSchema() {
        SqlMigrations migrations = new SqlMigrations();
        migrations.load();
        db = SQLiteDatabase.create(null);
        for (MigrationStep step : migrations.getAllMigrations()) {
            db.execSQL(step.getSql());
        }
    }

    private Cursor all(String table) {
        return db.query(table, null, null, null, null, null, "_id");
    }

    @Test
    public void deviceLogsKeepTheirPeriodAndAnOpenLogHasNoEnd() {
        DeviceLogDao dao = new DeviceLogDao(RuntimeEnvironment.getApplication());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(1500000000000L);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(1500003600000L);
        DeviceLog closed = new DeviceLog();
        closed.setStartDate(start);
        closed.setEndDate(end);
        closed.setSent(true);
        closed.setModeType("airplane");
        DeviceLog open = new DeviceLog();
        open.setStartDate(end);
        open.setModeType("wifi");
        assertTrue(dao.add(closed, db));
        assertTrue(dao.add(open, db));

        Cursor cursor = all("DeviceLog");
        List<DeviceLog> logs = dao.convertFromCursor(cursor);
        cursor.close();
        assertEquals(closed.getId(), logs.get(0).getId());
        assertEquals(end.getTimeInMillis(), logs.get(0).getEndDate().getTimeInMillis());
        assertTrue(logs.get(0).getSent());
        assertEquals("airplane", logs.get(0).getModeType());
        assertEquals(end.getTimeInMillis(), logs.get(1).getStartDate().getTimeInMillis());
        assertNull(logs.get(1).getEndDate());
    }

    @Test
    public void triggerRulesReadBackAsWritten() {
        AdTriggerDao dao = new AdTriggerDao(RuntimeEnvironment.getApplication());
        AdTriggerType eoc = new AdTriggerType(AdTriggerType.VALUE_EOC_DESTINATION_NUMBER);
        eoc.setDestinationNumbers(Arrays.asList("123", "456"));
        eoc.setCountryCode("49");
        eoc.setActiveAfterSmsIn(true);
        assertTrue(dao.addTrigger(7L, eoc, db));

        Cursor cursor = all("AdTriggers");
        AdTriggerType read = dao.convertFromCursor(cursor).get(0);
        cursor.close();
        assertEquals(AdTriggerType.VALUE_EOC_DESTINATION_NUMBER, read.getValue());
        assertEquals(Arrays.asList("123", "456"), Arrays.asList(read.getDestinationNumbers()));
        assertEquals("49", read.getCountryCode());
        assertEquals(Boolean.TRUE, read.isActivationSmsIn());
    }
}
