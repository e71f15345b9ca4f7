package com.callator.mobile.dao.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callator.mobile.dao.schema.migration.MigrationStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The migration list builds the database the DAOs use, and an existing database runs only the
 * scripts after its version.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlMigrationsTest {

    @Test
    public void allScriptsBuildTheSchemaInOrder() {
        SqlMigrations migrations = new SqlMigrations();
        migrations.load();
        assertEquals(81, migrations.getLatestVersion());

        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (MigrationStep step : migrations.getAllMigrations()) {
            db.execSQL(step.getSql());
        }
        // Columns added by the first and the last AdDelivery scripts, and the moved trigger table.
        db.execSQL("insert into AdDelivery (ad_id, campaidn_id, last_time_reminder_set) values (?, ?, ?)",
                new Object[] {7, 70, 5});
        db.execSQL("insert into AdTriggers (ad_id, trigger_type, active_after_sms_in) values (?, ?, ?)",
                new Object[] {1, 11, 1});
        Cursor cursor = db.rawQuery("select a.campaidn_id, t.trigger_type from AdDelivery a join AdTriggers t on t.ad_id = a._id", null);
        cursor.moveToFirst();
        assertEquals(70, cursor.getInt(0));
        assertEquals(11, cursor.getInt(1));
        cursor.close();
    }

    @Test
    public void upgradeRunsOnlyTheScriptsAfterTheVersion() {
        SqlMigrations migrations = new SqlMigrations();
        migrations.load();
        List<String> sqls = new ArrayList<String>();
        for (MigrationStep step : migrations.getMigrationsSince(79)) {
            sqls.add(step.getVersion().getMajor() + "_" + step.getVersion().getMinor());
        }
        assertEquals("[4360_0, 4370_0]", sqls.toString());
    }
}
