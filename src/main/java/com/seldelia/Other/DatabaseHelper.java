/*
 * Creates the SQLite file that holds one row per beacon, with its identifiers, enabled state,
 * action, position, timeout and availability date.
 */
package com.seldelia.Other;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldelia.DBAdapter;

/**
 * Opens the beacons database that DBAdapter reads and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "beacons.db";
	/**
	 * SQLiteOpenHelper runs onCreate only when the file does not exist yet, so a change to the
	 * schema needs a higher version here to reach onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	// _id is the beacon's own id, given by the app JSON
	private static final String DATABASE_CREATE = "CREATE TABLE beacons ("
			+ DBAdapter.KEY_ID + " INTEGER PRIMARY KEY, "
			+ DBAdapter.KEY_UUID + " TEXT NOT NULL, "
			+ DBAdapter.KEY_MAJOR + " INTEGER, "
			+ DBAdapter.KEY_MINOR + " INTEGER, "
			+ DBAdapter.KEY_ENABLED + " INTEGER, "
			+ DBAdapter.KEY_ACTION + " TEXT, "
			+ DBAdapter.KEY_LATITUDE + " REAL, "
			+ DBAdapter.KEY_LONGITUDE + " REAL, "
			+ DBAdapter.KEY_TIMEOUT + " INTEGER, "
			+ DBAdapter.KEY_DATE_AVAILABLE + " TEXT);";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs once, on the first getWritableDatabase or getReadableDatabase call, not in the
		// constructor.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}
}
