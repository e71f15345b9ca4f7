package com.callator.mobile.dao.schema;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callator.mobile.dao.schema.migration.MigrationLoader;
import com.callator.mobile.dao.schema.migration.MigrationStep;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.service.DbUpdateService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

/**
 * The android database helper class for migrations.
 *
 */
public class ScreenDbHelper extends SQLiteOpenHelper {

	private static final String logTag = ScreenDbHelper.class.getName();
	
	private static final String dbName = "myscreendb";
	
	/**
	 * A single helper per process means every DAO shares one SQLiteOpenHelper and one connection.
	 */
	private static ScreenDbHelper instance;
	private static SqlMigrations migrations;
	
	/**
	 * -1 marks "not yet known". It is reset only when the class is loaded again, so later changes
	 * to the preferences are not seen in this process.
	 */
	private static int cachedRequiredVersion = -1; 
	
	private static final String prefsName = "databasehelper";
	private static final String keySdkVersion = "rdbvSdkVer";
	private static final String keyRequiredVersion = "rdbv";
	private static final String keyCurrentVersion = "dbv";
	
	/**
	 * Returns the singleton instance of database helper.
	 * @return The singleton instance of database helper.
	 */
	public static synchronized ScreenDbHelper getInstance() {
	    if (instance == null) {
	        instance = new ScreenDbHelper();
	    }
	    return instance;
	}
	
	private ScreenDbHelper() {
	    // The required version must be resolved, loading migrations if needed, before the super
	    // constructor runs, because SQLiteOpenHelper compares it with the version on disk.
	    super(CallatorService.getApplicationContext(), dbName, null, getRequiredVersion(true));
	}
	
	/**
	 * Called when database is created the first time.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		Logger2.debug(logTag, "Creating SQLite database");
		waitForTestDelay();
		//run all migrations during the database creation
		for (MigrationStep upd : getMigrations().getAllMigrations()) {

			Logger2.debug(logTag, String.format("Executing database update with version %s.%s and SQL query %s", upd.getVersion().getMajor(), upd.getVersion().getMinor(), upd.getSql()));

			// Every script runs in list order on a new database, so a script may depend only on
			// scripts listed before it.
			sqLiteDatabase.execSQL(upd.getSql());			
		}
		
		// The version saved here is what isUpToDate compares against, so it has to be written once
		// creation has finished.
		saveCurrentVersion(getRequiredVersion(true));
	}
	
	/**
	 * Called when there is a database version mismatch meaning that 
	 * the version of the database on disk needs to be upgraded to the 
	 * current version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		Logger2.debug(logTag, String.format("Android database uptade request from old version %s to newer " +
						"ersion %s.", oldVersion, newVersion));
		
		waitForTestDelay();
		
		getMigrations();
		
		int dbLatestVersion = getRequiredVersion(true);
		// Android's target version must equal the count derived from the migration list. A
		// mismatch means the cached value is stale, and continuing would record a version the
		// scripts never reached.
		if (dbLatestVersion != newVersion) {
			throw new RuntimeException(
						String.format("Android wants to update the database to version %s but latest migration version is %s",
							newVersion, dbLatestVersion));
		}
		
		
		// Only steps after oldVersion are applied, so the order of the migration list must never
		// change for databases that already exist.
		for (MigrationStep upd : getMigrations().getMigrationsSince(oldVersion)) {
			Logger2.debug(logTag, String.format("Executing database update with version %s.%s and SQL query %s", upd.getVersion().getMajor(), upd.getVersion().getMinor(), upd.getSql()));
			sqLiteDatabase.execSQL(upd.getSql());			
		}
		saveCurrentVersion(newVersion);
	}
	
	public void deleteDatabase2() {
		Context cont = CallatorService.getApplicationContext();
		cont.deleteDatabase(dbName);
	}
	
	private static void saveCurrentVersion(int newVersion) {
		SharedPreferences prefs = CallatorService.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(keyCurrentVersion, newVersion).commit();
	}
	
	/**
	 * Returns the latest (required) version of the database.
	 * 
	 * Caches the required version in the Prefs store together with the SDK 
	 * version; on an SDK version mismatch the version is taken from the
	 * migration loader if useProviderIfReqd is set.
	 * 
	 * @return the required version; throws an error if no value can be found
	 * and useProviderIfReqd is set, otherwise -1 may be returned.
	 */
	private static int getRequiredVersion(boolean useProviderIfReqd) {
		if(cachedRequiredVersion == -1) {
			Logger2.debug(logTag, "getRequiredDatabaseVersion(): Cache variable not set yet");
			//From Prefs if SDK is same, else from provider...
			SharedPreferences prefs = CallatorService.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			// The cached required version is trusted only while the stored build identifier
			// matches this exact string. Any other build recomputes it from the migrations.
			if("3.0.30.4|Tue Jan 30 11:04:50 UTC 2018".equals(prefs.getString(keySdkVersion, null))) {
				Logger2.debug(logTag, "getRequiredDatabaseVersion(): SDK Version match; Populating cache variable from prefs");
				cachedRequiredVersion = prefs.getInt(keyRequiredVersion, -1);
			} else {
				//SDK version mismatch or key not found, need to get the information from provider...
				if(useProviderIfReqd) {
					Logger2.debug(logTag, "getRequiredDatabaseVersion(): SDK Version mismatch; Gathering info from provider");
					MigrationLoader updaters = getMigrations();
					cachedRequiredVersion = updaters.getLatestVersion();
					
					//Save into prefs...
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString(keySdkVersion, "3.0.30.4|Tue Jan 30 11:04:50 UTC 2018").putInt(keyRequiredVersion, cachedRequiredVersion).commit();
				} else {
					Logger2.debug(logTag, "getRequiredDatabaseVersion(): SDK Version mismatch; Must not use provider");
				}
			}
		}
		// A -1 result is allowed only on the no-provider path; the constructor and onUpgrade need
		// a real version.
		if(cachedRequiredVersion == -1 && useProviderIfReqd)
			throw new RuntimeException("getRequiredDatabaseVersion returns -1");
		Logger2.debug(logTag, String.format("getRequiredDatabaseVersion(): returning %d", cachedRequiredVersion));
		return cachedRequiredVersion;
	}	
	
	private static final MigrationLoader getMigrations() {
		if(migrations == null) {
			migrations = new SqlMigrations();
			migrations.load();
		}
		return migrations;		
	}
	
	/**
	 * Returns the database version saved after the last creation or
	 * upgrade, or -1 if none was saved.
	 * 
	 * @return saved database version, or -1.
	 */
	private static int getCurrentVersion() {
		SharedPreferences prefs = CallatorService.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return prefs.getInt(keyCurrentVersion, -1);
	}
	
	/**
	 * Return true if the presently required version of the database matches
	 * the present version of the database.
	 * 
	 * @return true if the present version is == the required version, false
	 * if the app database must apply some upgrades to get in sync.
	 */
	public static boolean isUpToDate() {
		int reqd = getRequiredVersion(false);
		// When no cached version is available yet, the database is reported as out of date, which
		// starts the update service.
		return (reqd != -1 && (reqd == getCurrentVersion()));
	}
	
	/**
	 * Delays this thread by the number of seconds defined by 
	 * resource definition "callator_debug_db_test_delay_secs" if
	 * that value is above zero.
	 */
	private void waitForTestDelay() {
		Context consistentContext = CallatorService.getApplicationContext();
		int delayReqd = consistentContext.getResources().getInteger(R.integer.callator_debug_db_test_delay_secs);
		if(delayReqd > 0) {
			// The delay counts down one second at a time. An interrupt is only printed, and the
			// remaining seconds are still waited out.
			for(int secs = delayReqd; secs > 0; secs--) {
				Logger2.debug(logTag, String.format("doTestDelayIfNecessary: Waiting... %d seconds left", secs));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) { e.printStackTrace(); }
			}
			Logger2.debug(logTag, "doTestDelayIfNecessary: Waiting done.");
		}
	}
	
	public static void startUpdateService() {
		Intent dbUpdate = new Intent(CallatorService.getApplicationContext(), DbUpdateService.class);
		CallatorService.getApplicationContext().startService(dbUpdate);		
	}
	
	public static boolean checkAndUpdate(String logTag) {
		// The check never opens the database; it compares two values held in preferences, so it is
		// cheap to call on any thread.
		boolean startedService = !(ScreenDbHelper.isUpToDate());
		if(startedService) {
			Logger2.debug(logTag, "DB is not up to date yet, updating via service...");
			ScreenDbHelper.startUpdateService();
		}
		return startedService;
	}
	
}
