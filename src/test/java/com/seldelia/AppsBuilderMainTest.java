/*
 * Drives AppsBuilderMain under Robolectric against the AppsBuilderServer that ServerTestCase runs
 * on port 8089. The tests assert on screen text and on the requests the server recorded. Each test
 * first sets up the server or the stored app JSON, then builds the activity through setup(). It
 * then polls with waitFor, because the views it checks appear only after looper work has run.
 */
package com.seldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;


import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appsbuilder.AppsBuilderServer;
import com.google.android.gcm.GCMRegistrar;

@RunWith( RobolectricTestRunner.class )
public class AppsBuilderMainTest extends ServerTestCase
{
	/**
	 * A missing id gives a NullPointerException, so call this only once waitFor has seen the view.
	 */
	private static String text( Activity activity, int id )
	{
		return ( (TextView) activity.findViewById( id ) ).getText().toString();
	}

	@Test
	public void releaseStartRunsTheJobsInTurnAndListsTheCategories() throws Exception
	{
		final AppsBuilderMain main = Robolectric.buildActivity( AppsBuilderMain.class ).setup().get();
		waitFor( () -> main.findViewById( R.id.login ) != null );
		assertEquals( "Join our mailing list", text( main, R.id.message ) );
		assertEquals( "Seldelia", AppsBuilderApplication.getJsonApp( main ).getString( "name" ) );
		main.findViewById( R.id.no ).performClick();
		waitFor( () -> main.findViewById( R.id.promopopupContainer ) != null );
		// Still empty here, because the categories are expected only after the mbButton click
		// below.
		assertEquals( "", text( main, R.id.home ) );
		main.findViewById( R.id.mbButton ).performClick();
		waitFor( () -> text( main, R.id.home ).length() > 0 );
		assertEquals( "News\nEvents\nMembers", text( main, R.id.home ) );
	}

	@Test
	public void failedFetchOffersRetry() throws Exception
	{
		// With the server down, the first fetch fails, and that failure is what should bring up
		// the retry message.
		server.stop();
		final AppsBuilderMain main = Robolectric.buildActivity( AppsBuilderMain.class ).setup().get();
		waitFor( () -> main.findViewById( R.id.mbMessage ) != null );
		assertEquals( "The app could not be loaded.", text( main, R.id.mbMessage ) );
		assertEquals( "RETRY", text( main, R.id.mbButton ) );
		// The new server is kept in the inherited field, so stopServer stops it after the test.
		server = AppsBuilderServer.start( 8089, Paths.get( "stubs/server/data" ) );
		main.findViewById( R.id.mbButton ).performClick();
		waitFor( () -> main.findViewById( R.id.login ) != null );
		assertNull( main.findViewById( R.id.mbMessage ) );
	}

	@Test
	public void pushShowsItsTextOverTheStoredHome() throws Exception
	{
		AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		app.setJsonApp( new JSONObject( "{\"categories\":[{\"name\":\"Shop\"}]}" ) );
		Intent push = Utilities.getPushIntent( app, "Sale starts now" );
		final AppsBuilderMain main = Robolectric.buildActivity( AppsBuilderMain.class, push ).setup().get();
		waitFor( () -> main.findViewById( R.id.mbMessage ) != null );
		assertEquals( "Sale starts now", text( main, R.id.mbMessage ) );
		assertEquals( "Shop", text( main, R.id.home ) );
		// No request at all is expected, because the home must come from the JSON stored above.
		assertEquals( 0, server.requests.size() );
	}

	@Test
	public void startRegistersTheDeviceForPush() throws Exception
	{
		AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		Robolectric.buildActivity( AppsBuilderMain.class ).setup();
		Intent registration = shadowOf( app ).getNextStartedService();
		// Robolectric only records started services, so the registration intent sent at start-up
		// is run here by hand.
		Robolectric.buildService( GCMIntentService.class, registration ).create().startCommand( 0, 1 );
		waitFor( () -> GCMRegistrar.isRegisteredOnServer( app ) );
		// If no request reached that path, last gives null and reading fields throws.
		assertEquals( GCMRegistrar.getRegistrationId( app ), last( "/push/register/1234" ).fields.get( "registrationid" ) );
	}
}
