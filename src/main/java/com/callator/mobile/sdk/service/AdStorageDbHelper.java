package com.callator.mobile.sdk.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Owns the SQLite schema of the ad store: creates every table and index for a fresh install and
 * brings older databases forward step by step in onUpgrade.
 */
public class AdStorageDbHelper
	extends SQLiteOpenHelper
{

	/**
	 * Raising this runs onUpgrade on existing installs; any new schema step needs both an
	 * oldVersion guard there and a matching call in onCreate.
	 */
	public static final int DATABASE_VERSION = 6;
	public static final String DATABASE_NAME = "adstorage.db";

	private static final String INTEGER_TYPE = " INTEGER";
	private static final String TEXT_TYPE = " TEXT";
	private static final String BLOB_TYPE = " BLOB";

	private static final String NOT_NULL = " NOT NULL";
	private static final String COMMA_SEP = ",";

	/**
	 * ON CONFLICT REPLACE makes inserting an existing response id overwrite the stored row instead
	 * of failing, so saving the same response twice keeps one row.
	 */
	private static final String SQL_CREATE_SURVEY_RESPONSE =
				"CREATE TABLE "
				+ AdStorageContract.SurveyResponse.TABLE_NAME
				+ " ("
				+ AdStorageContract.SurveyResponse.COLUMN_NAME_RESPONSE_ID + TEXT_TYPE + NOT_NULL + " PRIMARY KEY ON CONFLICT REPLACE"
				+ COMMA_SEP
				+ AdStorageContract.SurveyResponse.COLUMN_NAME_SURVEY_ID + TEXT_TYPE + NOT_NULL
				+ COMMA_SEP
				+ AdStorageContract.SurveyResponse.COLUMN_NAME_RESPONSE_URI + TEXT_TYPE + NOT_NULL
				+ COMMA_SEP
				+ AdStorageContract.SurveyResponse.COLUMN_NAME_CORRELATION_ID + TEXT_TYPE
				+ COMMA_SEP
				+ AdStorageContract.SurveyResponse.COLUMN_NAME_IS_PARTIAL + INTEGER_TYPE + NOT_NULL
				+ COMMA_SEP
				+ AdStorageContract.SurveyResponse.COLUMN_NAME_JSON + TEXT_TYPE + NOT_NULL
				+ " )";

	private static final String SQL_CREATE_SURVEY_RESPONSE_INDEX =
				"CREATE INDEX srv_resp_srv_id_idx ON "
				+ AdStorageContract.SurveyResponse.TABLE_NAME
				+ " ("
				+ AdStorageContract.SurveyResponse.COLUMN_NAME_SURVEY_ID
				+ ")";

	/**
	 * AUTOINCREMENT ids are never reused, so ordering by failure id (see READ_ORDER) follows
	 * insertion order even after deletes.
	 */
	private static final String SQL_CREATE_FAILING_DOWNLOAD =
				"CREATE TABLE "
				+ AdStorageContract.FailingDownload.TABLE_NAME
				+ " ("
				+ AdStorageContract.FailingDownload.COLUMN_NAME_FAILURE_ID + INTEGER_TYPE + NOT_NULL + " PRIMARY KEY AUTOINCREMENT"
				+ COMMA_SEP
				+ AdStorageContract.FailingDownload.COLUMN_NAME_CREATION_DATE + INTEGER_TYPE + NOT_NULL
				+ COMMA_SEP
				+ AdStorageContract.FailingDownload.COLUMN_NAME_AD_DATA + BLOB_TYPE + NOT_NULL
				+ " )";

	private static final String SQL_CREATE_FAILING_DOWNLOAD_INDEX =
				"CREATE INDEX srv_failing_date_idx ON "
				+ AdStorageContract.FailingDownload.TABLE_NAME
				+ " ("
				+ AdStorageContract.FailingDownload.COLUMN_NAME_CREATION_DATE
				+ ")";

	private static final String SQL_CREATE_TRACKING =
				"CREATE TABLE "
				+ AdStorageContract.Tracking.TABLE_NAME
				+ " ("
				+ AdStorageContract.Tracking.COLUMN_NAME_TRACKING_ID + INTEGER_TYPE + NOT_NULL + " PRIMARY KEY AUTOINCREMENT"
				+ COMMA_SEP
				+ AdStorageContract.Tracking.COLUMN_NAME_CREATION_DATE + INTEGER_TYPE + NOT_NULL
				+ COMMA_SEP
				+ AdStorageContract.Tracking.COLUMN_NAME_DATA + TEXT_TYPE + NOT_NULL
				+ " )";

	private static final String SQL_CREATE_TRACKING_INDEX =
				"CREATE INDEX srv_tracking_date_idx ON "
				+ AdStorageContract.Tracking.TABLE_NAME
				+ " ("
				+ AdStorageContract.Tracking.COLUMN_NAME_CREATION_DATE
				+ ")";

	private static final String SQL_DELETE_TRACKING =
				"DELETE FROM "
				+ AdStorageContract.Tracking.TABLE_NAME;

	/**
	 * The column is added by ALTER rather than declared in SQL_CREATE_TRACKING, so fresh and
	 * upgraded databases go through the same statement and end up with the same schema.
	 */
	private static final String SQL_ADD_TRACKING_CORRELATION_ID =
				"ALTER TABLE "
				+ AdStorageContract.Tracking.TABLE_NAME
				+ " ADD COLUMN "
				+ AdStorageContract.Tracking.COLUMN_NAME_CORRELATION_ID
				+ " text";

	private static final String SQL_DELETE_FAILING_DOWNLOAD =
				"DELETE FROM "
				+ AdStorageContract.FailingDownload.TABLE_NAME;

	private static final String SQL_CREATE_RESOURCES =
				"CREATE TABLE "
				+ AdStorageContract.Resources.TABLE_NAME
				+ " ("
				+ AdStorageContract.Resources.COLUMN_NAME_RESOURCE_ID + " TEXT" + " NOT NULL PRIMARY KEY"
				+ COMMA_SEP
				+ AdStorageContract.Resources.COLUMN_NAME_HAS_ADHOC_ID + " INTEGER" + " NOT NULL"
				+ COMMA_SEP
				+ AdStorageContract.Resources.COLUMN_NAME_IS_DOWNLOADING + " INTEGER" + " NOT NULL"
				+ COMMA_SEP
				+ AdStorageContract.Resources.COLUMN_NAME_DOWNLOADED_BY + " INTEGER" + " NOT NULL"
				+ COMMA_SEP
				+ AdStorageContract.Resources.COLUMN_NAME_BECAME_UNUSED_DATE + " INTEGER"
				+ " )";

	/**
	 * The composite key allows one row per campaign and resource pair; a second purpose key for
	 * the same pair is rejected.
	 */
	private static final String SQL_CREATE_CAMPAIGN_RESOURCES =
				"CREATE TABLE "
				+ AdStorageContract.CampaignResources.TABLE_NAME
				+ " ("
				+ AdStorageContract.CampaignResources.COLUMN_NAME_CAMPAIGN_ID + " INTEGER" + " NOT NULL"
				+ COMMA_SEP
				+ AdStorageContract.CampaignResources.COLUMN_NAME_RESOURCE_ID + " TEXT" + " NOT NULL"
				+ COMMA_SEP
				+ AdStorageContract.CampaignResources.COLUMN_NAME_PURPOSE_KEY + " TEXT" + " NOT NULL"
				+ COMMA_SEP
				+ "PRIMARY KEY ("
				+ AdStorageContract.CampaignResources.COLUMN_NAME_CAMPAIGN_ID
				+ COMMA_SEP
				+ AdStorageContract.CampaignResources.COLUMN_NAME_RESOURCE_ID
				+ ")"
				+ " )";

	private static final String SQL_CREATE_RESOURCES_IS_DOWNLOADING_INDEX =
				"CREATE INDEX srv_res_is_dl_idx ON "
				+ AdStorageContract.Resources.TABLE_NAME
				+ " ("
				+ AdStorageContract.Resources.COLUMN_NAME_IS_DOWNLOADING
				+ ")";

	private static final String SQL_CREATE_RESOURCES_DOWNLOADED_BY_INDEX =
				"CREATE INDEX srv_res_dl_by_idx ON "
				+ AdStorageContract.Resources.TABLE_NAME
				+ " ("
				+ AdStorageContract.Resources.COLUMN_NAME_DOWNLOADED_BY
				+ ")";

	private static final String SQL_CREATE_RESOURCES_ADHOC_INDEX =
				"CREATE INDEX srv_res_adhoc_idx ON "
				+ AdStorageContract.Resources.TABLE_NAME
				+ " ("
				+ AdStorageContract.Resources.COLUMN_NAME_HAS_ADHOC_ID
				+ ")";

	private static final String SQL_CREATE_RESOURCES_UNUSED_INDEX =
				"CREATE INDEX srv_res_unused_idx ON "
				+ AdStorageContract.Resources.TABLE_NAME
				+ " ("
				+ AdStorageContract.Resources.COLUMN_NAME_BECAME_UNUSED_DATE
				+ ")";

	private static final String SQL_CREATE_CAMPAIGN_RESOURCES_CAMPAIGN_INDEX =
				"CREATE INDEX srv_cr_campaign_id_idx ON "
				+ AdStorageContract.CampaignResources.TABLE_NAME
				+ " ("
				+ AdStorageContract.CampaignResources.COLUMN_NAME_CAMPAIGN_ID
				+ ")";

	private static final String SQL_CREATE_CAMPAIGN_RESOURCES_RESOURCE_INDEX =
				"CREATE INDEX srv_cr_resource_id_idx ON "
				+ AdStorageContract.CampaignResources.TABLE_NAME
				+ " ("
				+ AdStorageContract.CampaignResources.COLUMN_NAME_RESOURCE_ID
				+ ")";

	private static final String SQL_CREATE_CAMPAIGN_RESOURCES_PURPOSE_KEY_INDEX =
				"CREATE INDEX srv_cr_purpose_key_idx ON "
				+ AdStorageContract.CampaignResources.TABLE_NAME
				+ " ("
				+ AdStorageContract.CampaignResources.COLUMN_NAME_PURPOSE_KEY
				+ ")";

	private final Context context;

	/**
	 * The database file is only opened or created on the first getWritableDatabase or
	 * getReadableDatabase call, not here.
	 */
	public AdStorageDbHelper(final Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Runs only when no database file exists. The tracking table must be created before
	 * addCorrelationIdColumn, because the ALTER fails on a missing table.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		createSurveyResponseTables(db);
		createFailingDownloadTable(db);
		createTrackingTable(db);
		addCorrelationIdColumn(db);
		createResourcesTables(db);
		createCampaignResourcesTable(db);
	}

	private void addCorrelationIdColumn(final SQLiteDatabase db)
	{
		db.execSQL(SQL_ADD_TRACKING_CORRELATION_ID);
	}

	private void createSurveyResponseTables(final SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_SURVEY_RESPONSE);
		db.execSQL(SQL_CREATE_SURVEY_RESPONSE_INDEX);
	}

	private void createFailingDownloadTable(final SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_FAILING_DOWNLOAD);
		db.execSQL(SQL_CREATE_FAILING_DOWNLOAD_INDEX);
	}

	private void createTrackingTable(final SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_TRACKING);
		db.execSQL(SQL_CREATE_TRACKING_INDEX);
	}

	private void deleteTrackingRows(final SQLiteDatabase db)
	{
		db.execSQL(SQL_DELETE_TRACKING);
	}

	private void deleteFailingDownloadRows(final SQLiteDatabase db)
	{
		db.execSQL(SQL_DELETE_FAILING_DOWNLOAD);
	}

	/**
	 * Removes the on-disk resources left by earlier schema versions. It only touches directories
	 * named "res_<x>_<y>" in the app files dir, plus the sibling files named after the part past
	 * "res_".
	 */
	private void deleteResourceFiles()
	{
		File nextFile;
		File filesDir = context.getFilesDir();
		if (filesDir.exists() && filesDir.isDirectory())
		{
			// listFiles can return null on an I/O error, which would throw here.
			for (File file : filesDir.listFiles())
			{
				String fileName = file.getName();
				// lastIndexOf("_") > 4 needs an underscore after the "res_" prefix, e.g.
				// "res_12_a" has its last underscore at 6 and passes, while "res_12" (last
				// underscore at 3) is skipped.
				if (fileName != null && fileName.startsWith("res_") && fileName.lastIndexOf("_") > 4)
				{
					if (file.isDirectory())
					{
						deleteFilesInDirectory(file);
						file.delete();
						// For "res_12_a" this gives "12_a", so the files deleted next are "12_a"
						// and "12_a_tcs.html".
						fileName = fileName.substring(4);
						if (fileName != null && fileName.length() > 5)
						{
							nextFile = new File(filesDir, fileName);
							nextFile.delete();
							nextFile = new File(filesDir, fileName + "_tcs.html");
							nextFile.delete();
						}
					}
				}
			}
		}
	}

	private void createResourcesTables(final SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_RESOURCES);
		db.execSQL(SQL_CREATE_RESOURCES_IS_DOWNLOADING_INDEX);
		db.execSQL(SQL_CREATE_RESOURCES_DOWNLOADED_BY_INDEX);
		db.execSQL(SQL_CREATE_RESOURCES_ADHOC_INDEX);
		db.execSQL(SQL_CREATE_RESOURCES_UNUSED_INDEX);
	}

	private void createCampaignResourcesTable(final SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_CAMPAIGN_RESOURCES);
		db.execSQL(SQL_CREATE_CAMPAIGN_RESOURCES_CAMPAIGN_INDEX);
		db.execSQL(SQL_CREATE_CAMPAIGN_RESOURCES_RESOURCE_INDEX);
		db.execSQL(SQL_CREATE_CAMPAIGN_RESOURCES_PURPOSE_KEY_INDEX);
	}

	/**
	 * Deletes only the direct children; a nested non-empty directory stays, and then deleting the
	 * parent directory also fails.
	 */
	private void deleteFilesInDirectory(File dir)
	{
		if (dir.exists() && dir.isDirectory())
		{
			File[] files = dir.listFiles();
			for (File file : files)
			{
				file.delete();
			}
		}
	}

	/**
	 * Each guard is cumulative, so a database at version 1 runs every step in order; steps must
	 * stay in ascending order because later ones rely on earlier tables, e.g. the ALTER needs the
	 * tracking table from step 2.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		if (oldVersion < 2) {
			createTrackingTable(db);
		}
		if (oldVersion < 3) {
			deleteTrackingRows(db);
		}
		if (oldVersion < 4) {
			addCorrelationIdColumn(db);
		}
		// Upgrading past version 5 drops failed downloads and stored resource files before the
		// resource tables are created, so no files remain that the new tables do not describe.
		if (oldVersion < 5) {
			deleteFailingDownloadRows(db);
			deleteResourceFiles();
			createResourcesTables(db);
			createCampaignResourcesTable(db);
		}
		if (oldVersion < 6) {
			deleteTrackingRows(db);
		}
	}

	public interface AdStorageContract
	{

		interface SurveyResponse
		{

			String TABLE_NAME = "surveyresponse";
			String COLUMN_NAME_RESPONSE_ID = "responseid";
			String COLUMN_NAME_SURVEY_ID = "surveyid";
			String COLUMN_NAME_RESPONSE_URI = "responseuri";
			String COLUMN_NAME_CORRELATION_ID = "correlationid";
			String COLUMN_NAME_IS_PARTIAL = "ispartial";
			String COLUMN_NAME_JSON = "json";
			/**
			 * The order here differs from the CREATE TABLE column order; reading cursors must go
			 * by column name, not position.
			 */
			String[] ALL_COLUMN_NAMES = new String[] {
					COLUMN_NAME_SURVEY_ID,
					COLUMN_NAME_RESPONSE_URI,
					COLUMN_NAME_RESPONSE_ID,
					COLUMN_NAME_CORRELATION_ID,
					COLUMN_NAME_IS_PARTIAL,
					COLUMN_NAME_JSON
			};

		}

		interface FailingDownload
		{

			String TABLE_NAME = "failingdownload";
			String COLUMN_NAME_FAILURE_ID = "failureid";
			String COLUMN_NAME_CREATION_DATE = "creationdate";
			String COLUMN_NAME_AD_DATA= "addata";
			/**
			 * Newest failure first, since ids only grow.
			 */
			String READ_ORDER = COLUMN_NAME_FAILURE_ID + " DESC";
			String[] PROJECTION_COLUMN_NAMES = {
					COLUMN_NAME_FAILURE_ID,
					COLUMN_NAME_AD_DATA
			};

		}

		interface Tracking
		{

			String TABLE_NAME = "tracking";
			String COLUMN_NAME_TRACKING_ID = "trackingid";
			String COLUMN_NAME_CREATION_DATE = "creationdate";
			String COLUMN_NAME_DATA = "json";
			String COLUMN_NAME_CORRELATION_ID = "correlationid";
			String[] PROJECTION_COLUMN_NAMES = {
					COLUMN_NAME_TRACKING_ID,
					COLUMN_NAME_DATA,
					COLUMN_NAME_CREATION_DATE,
					COLUMN_NAME_CORRELATION_ID
			};

		}

		interface Resources
		{

			String TABLE_NAME = "resources";
			String COLUMN_NAME_RESOURCE_ID = "resourceid";
			String COLUMN_NAME_HAS_ADHOC_ID = "hasadhocid";
			String COLUMN_NAME_IS_DOWNLOADING = "isdownloading";
			String COLUMN_NAME_DOWNLOADED_BY = "downloadedby";
			String COLUMN_NAME_BECAME_UNUSED_DATE = "bunuseddate";
			String[] PROJECTION_COLUMN_NAMES = {
					COLUMN_NAME_RESOURCE_ID,
					COLUMN_NAME_HAS_ADHOC_ID,
					COLUMN_NAME_IS_DOWNLOADING,
					COLUMN_NAME_DOWNLOADED_BY,
					COLUMN_NAME_BECAME_UNUSED_DATE
			};

		}

		interface CampaignResources
		{

			String TABLE_NAME = "cresources";
			String COLUMN_NAME_CAMPAIGN_ID = "campaignid";
			String COLUMN_NAME_RESOURCE_ID = "resourceid";
			String COLUMN_NAME_PURPOSE_KEY = "pkey";
			String[] PROJECTION_COLUMN_NAMES = {
					COLUMN_NAME_CAMPAIGN_ID,
					COLUMN_NAME_RESOURCE_ID,
					COLUMN_NAME_PURPOSE_KEY
			};

		}

	}

}
