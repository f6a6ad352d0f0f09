/*
 * Checks DBAdapter's beacon table on two beacons that share one UUID and major 100: minor 1 with
 * timeout 30 and minor 2 with timeout 0. The database is opened before each test and closed after
 * it.
 */
package com.seldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class DBAdapterTest
{
	private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
	private DBAdapter db;

	@Before
	public void open()
	{
		db = new DBAdapter( RuntimeEnvironment.getApplication() ).open();
		db.addBeacon( 1, true, UUID, 100, 1, 7.68, 45.07, "Welcome", 30 );
		db.addBeacon( 2, true, UUID, 100, 2, 7.69, 45.08, "Garden", 0 );
	}

	@After
	public void close()
	{
		db.close();
	}

	@Test
	public void shownBeaconIsHiddenForItsTimeoutEvenAfterAnUpdate()
	{
		// Only the UUID's first eight characters are given, yet the beacon must still be found.
		assertEquals( 1, db.getBeacon( UUID.substring( 0, 8 ), 100, 1 ).getCount() );
		Cursor action = db.getBeaconAction( 1 );
		action.moveToFirst();
		assertEquals( "Welcome", action.getString( action.getColumnIndex( DBAdapter.KEY_ACTION ) ) );

		assertTrue( db.setBeaconShowed( 1, 30 ) );
		db.updateBeacon( 1, true, UUID, 100, 1, 7.68, 45.07, "Welcome back", 30 );
		// The update must not end the hiding that setBeaconShowed started, while minor 2 stays
		// findable.
		assertEquals( 0, db.getBeacon( UUID, 100, 1 ).getCount() );
		assertEquals( 1, db.getAllBeaconsEnabled().getCount() );
		assertEquals( 1, db.getBeacon( UUID, 100, 2 ).getCount() );
	}

	@Test
	public void timeoutOfZeroHidesForAHundredYears()
	{
		db.setBeaconShowed( 2, 0 );
		Cursor c = db.getAllBeacons();
		// The test expects the beacons in the order they were added, so position 1 is minor 2.
		c.moveToPosition( 1 );
		Calendar in99Years = Calendar.getInstance();
		in99Years.add( Calendar.YEAR, 99 );
		String date = c.getString( c.getColumnIndex( DBAdapter.KEY_DATE_AVAILABLE ) );
		// Comparing strings works because this fixed-width, zero-padded form sorts in time order
		// for four-digit years.
		assertTrue( date.compareTo( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( in99Years.getTime() ) ) > 0 );
		assertEquals( 0, db.getBeacon( UUID, 100, 2 ).getCount() );
	}
}
