package com.seldelia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.seldelia.Other.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DBAdapter {

    public static final String KEY_TIMEOUT = "timeout";
	public static final String KEY_ACTION = "action";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_ID = "_id";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_MAJOR = "major";
	public static final String KEY_MINOR = "minor";
	public static final String KEY_DATE_AVAILABLE = "date_available";

	private static final String DATABASE_TABLE = "beacons";
	
	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;

	private Context context;
	
	public DBAdapter(Context c) {
		context = c;
	}

	/**
	 * Must be called before any query or update, because database is only assigned here.
	 */
	public DBAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Disabilita tutti i beacon
	 * @return true se almeno un beacon è stato aggiornato
	 */
	public boolean disableAllBeacons() {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_ENABLED, 0);
		// Returns false when the table has no rows.
		return database.update(DATABASE_TABLE, updateValues, null, null) > 0;
	}
	
	/**
	 * Segna il beacon come mostrato: torna disponibile dopo timeout minuti,
	 * oppure dopo 100 anni se timeout non è positivo
	 * @return true se il beacon è stato aggiornato
	 */
	public boolean setBeaconShowed(int _id, int timeout) {
		// Timeout is in minutes. Zero or negative pushes availability 100 years ahead, so the
		// beacon stays hidden.
		Calendar cal = Calendar.getInstance();
		if(timeout > 0)
			cal.add(Calendar.MINUTE, timeout);
		else
			cal.add(Calendar.YEAR, 100);
		
		ContentValues updateValues = new ContentValues();
		// Dates are stored as fixed-width, zero-padded local-time text. This makes plain string
		// comparison in the queries order them chronologically.
		updateValues.put(KEY_DATE_AVAILABLE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()));
		return database.update(DATABASE_TABLE, updateValues, KEY_ID + "=" + _id, null) > 0;
	}
	
	/**
	 * Crea i valori per un nuovo beacon
	 */
	private ContentValues createContentValues(int _id, boolean active,
			String uuid, int major, int minor, 
			double longitude, double latitude, String action, int timeout) 
	{
		ContentValues values = new ContentValues();
		values.put(KEY_ID, _id);
		values.put(KEY_UUID, uuid);
		values.put(KEY_MAJOR, major);
		values.put(KEY_MINOR, minor);
		values.put(KEY_ENABLED, active ? 1 : 0);
		values.put(KEY_ACTION, action);
		values.put(KEY_LATITUDE, latitude); 
		values.put(KEY_LONGITUDE, longitude);
		values.put(KEY_TIMEOUT, timeout);
		// The epoch formatted in local time is earlier than any current time, so a new beacon is
		// available at once.
		values.put(KEY_DATE_AVAILABLE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0)));
		return values;
	}
	
	/**
	 * Prendi tutti i beacon
	 * 
	 * @return un cursore su tutti i beacon
	 */
	public Cursor getAllBeacons() {
		// Column order differs from getAllBeaconsEnabled (latitude and longitude are swapped), so
		// read cursor columns by name, not index.
		return database.query(DATABASE_TABLE, new String[] { KEY_ID,
				KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, 
				KEY_LATITUDE, KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT},
				null, null, null, null, null);
	}
	
	/**
	 * Prendi tutti i beacon attivi
	 * 
	 * @return un cursore sui beacon attivi e già disponibili
	 */
	public Cursor getAllBeaconsEnabled() {
		Calendar cal = Calendar.getInstance();
		return database.query(DATABASE_TABLE, new String[] { KEY_ID,
				KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, 
				KEY_LONGITUDE, KEY_LATITUDE, KEY_ENABLED, KEY_TIMEOUT},
				KEY_ENABLED + " = 1 AND " + KEY_DATE_AVAILABLE + " <= '"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime())+"' ", null, null, null, null);
	}
	
	/**
	 * Prendi uno specifico beacon già disponibile
	 * 
	 * @return un cursore sul beacon specificato
	 */
	public Cursor getBeacon(String uuid, int major, int minor) {
		Calendar cal = Calendar.getInstance();
		return database.query(DATABASE_TABLE, new String[] { KEY_ID,
				KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, 
				KEY_LATITUDE, KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT},
				KEY_UUID + " like ? AND "
						+ KEY_MAJOR + " = " + major + " AND "
						+ KEY_MINOR + " = " + minor + " AND "
						+ KEY_DATE_AVAILABLE + " <= '"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime())+"' ",
				new String[] { "%" + uuid + "%" }, null, null, null, " 1");
	}
	
	/**
	 * Prendi l'azione di uno specifico beacon
	 * 
	 * @return un cursore sull'azione del beacon specificato
	 */
	public Cursor getBeaconAction(int _id) {
		return database.query(DATABASE_TABLE, new String[] { KEY_ID,
				KEY_ACTION },KEY_ID + " = " + _id, null, null, null, null);
	}

	/**
	 * Aggiorna un beacon
	 * 
	 * @return true se il beacon è stato aggiornato
	 */
	public boolean updateBeacon(int _id, boolean active,
			String uuid, int major, int minor, 
			double longitude, double latitude, String action, int timeout) {
		// date_available is not written here, so a pending timeout survives an update.
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_UUID, uuid);
		updateValues.put(KEY_ENABLED, active ? 1 : 0);
		updateValues.put(KEY_MAJOR, major);
		updateValues.put(KEY_MINOR, minor);
		updateValues.put(KEY_LATITUDE, latitude);
		updateValues.put(KEY_LONGITUDE, longitude);
		updateValues.put(KEY_ACTION, action);
		updateValues.put(KEY_TIMEOUT, timeout);
		return database.update(DATABASE_TABLE, updateValues, KEY_ID + "="
				+ _id, null) > 0;
	}

	/**
	 * Aggiungi un beacon
	 * 
	 * @return la riga del beacon creato
	 */
	public long addBeacon(int _id, boolean active,
			String uuid, int major, int minor, 
			double longitude, double latitude, String action, int timeout) {
		ContentValues initialValues = createContentValues(_id, active, uuid, major, minor, longitude, latitude, action, timeout);
		// Throws SQLException on failure instead of returning -1.
		return database.insertOrThrow(DATABASE_TABLE, null, initialValues);
	}


	
}
