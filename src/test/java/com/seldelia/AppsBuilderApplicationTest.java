/*
 * Exercises AppsBuilderApplication's start jobs, logins, tree lookups, caches and settings under
 * Robolectric, with a stock Activity as host. setUp stores a fixed app JSON and app id before each
 * test, so every test starts from the same tree. Callbacks write into the shared result reference.
 * Tests then either idle the main looper for posted UI work or poll with waitFor for work done on
 * request threads, and check the requests recorded for a path through last.
 */
package com.seldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class AppsBuilderApplicationTest extends ServerTestCase
{
	/**
	 * Category 0, News, has one child, Today, and category 1, Members, enables auth in its page
	 * options. Beacon 1 is enabled and beacon 2 disabled, and the mailing list is enabled with its
	 * prompt and thanks texts.
	 */
	private static final String APP_JSON = "{\"categories\":[{\"name\":\"News\",\"child\":[{\"name\":\"Today\",\"child\":[]}]},"
			+ "{\"name\":\"Members\",\"child\":[],\"pageoption\":{\"auth\":{\"enable\":true}}}],"
			+ "\"beacons\":[{\"id\":1,\"enabled\":true,\"uuid\":\"u-1\",\"major\":1,\"minor\":2,\"action\":\"hall\",\"timeout\":5},"
			+ "{\"id\":2,\"enabled\":false,\"uuid\":\"u-2\",\"major\":1,\"minor\":3,\"action\":\"garden\",\"timeout\":0}],"
			+ "\"mailinglist\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks!\"}}";

	private Activity activity;
	private AppsBuilderApplication app;
	/**
	 * An AtomicReference because listeners may fire on request threads while the test thread reads
	 * the value.
	 */
	private final AtomicReference<Object> result = new AtomicReference<Object>();

	@Before
	public void setUp() throws Exception
	{
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
		app.setJsonApp( new JSONObject( APP_JSON ) );
		// 1234 is the id that appears in the login, logout and image cache paths checked below.
		app.setAppId( activity, 1234 );
	}

	private AppsBuilderApplication.OnJobCompleteListener job()
	{
		return new AppsBuilderApplication.OnJobCompleteListener()
		{
			public void callback( AppsBuilderApplication.ABResult r )
			{
				result.set( r );
			}
		};
	}

	private AppsBuilderApplication.OnABAuthListener auth()
	{
		return new AppsBuilderApplication.OnABAuthListener()
		{
			public void onAuthListener( AppsBuilderApplication.ABResult r )
			{
				result.set( r );
			}
		};
	}

	/**
	 * Reads the message of the attached bar; if several bars are attached, findViewById returns
	 * the first one found.
	 */
	private String barText()
	{
		return ( (TextView) activity.findViewById( R.id.mbMessage ) ).getText().toString();
	}

	private void type( int id, String text )
	{
		( (EditText) activity.findViewById( id ) ).setText( text );
	}

	@Test
	public void beaconsAreSyncedAndUnlistedOnesDisabled() throws Exception
	{
		DBAdapter db = new DBAdapter( activity ).open();
		// Beacon 1 is stored disabled with stale data, and beacon 9 does not appear in the JSON at
		// all.
		db.addBeacon( 1, false, "old", 0, 0, 0, 0, "old", 0 );
		db.addBeacon( 9, true, "u-9", 1, 9, 0, 0, "gone", 0 );
		app.beacons( activity, job() );
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );
		Cursor c = db.getAllBeaconsEnabled();
		// Only beacon 1 stays enabled: the JSON turns it back on with uuid u-1, keeps beacon 2 off
		// and disables the unlisted beacon 9.
		assertEquals( 1, c.getCount() );
		c.moveToFirst();
		assertEquals( 1, c.getInt( c.getColumnIndex( DBAdapter.KEY_ID ) ) );
		assertEquals( "u-1", c.getString( c.getColumnIndex( DBAdapter.KEY_UUID ) ) );
		// Rows 1, 2 and 9 all remain, so unlisted beacons are disabled, not deleted.
		assertEquals( 3, db.getAllBeacons().getCount() );
		db.close();

		result.set( null );
		// An empty beacons array still counts as a success.
		app.setJsonApp( new JSONObject( "{\"beacons\":[]}" ) );
		app.beacons( activity, job() );
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );
	}

	@Test
	public void mailingListTakesOnlyAValidEmail() throws Exception
	{
		app.mailingList( activity, job() );
		// Runs the UI work posted to the main thread before the overlay's views are looked up.
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "Join us", ( (TextView) activity.findViewById( R.id.message ) ).getText().toString() );
		// The mailing list asks only for an email, so the password field is hidden.
		assertEquals( View.GONE, activity.findViewById( R.id.password ).getVisibility() );
		type( R.id.username, "not-an-email" );
		activity.findViewById( R.id.yes ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "Please insert a valid email.", barText() );
		// An invalid address keeps the overlay open.
		assertEquals( View.VISIBLE, activity.findViewById( R.id.login ).getVisibility() );
		// Dismisses the error bar so that barText later reads the thanks bar.
		activity.findViewById( R.id.mbButton ).performClick();

		type( R.id.username, "anna@mail.example-2.com" );
		activity.findViewById( R.id.yes ).performClick();
		waitFor( () -> last( "/mailinglist/register" ) != null );
		assertEquals( "anna@mail.example-2.com", last( "/mailinglist/register" ).fields.get( "email" ) );
		assertEquals( View.GONE, activity.findViewById( R.id.login ).getVisibility() );
		assertEquals( "Thanks!", barText() );
		// The job is not complete until the thanks bar is dismissed.
		assertNull( result.get() );
		activity.findViewById( R.id.mbButton ).performClick();
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );

		result.set( null );
		// After a registration, the job completes at once without showing the overlay.
		app.mailingList( activity, job() );
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );
	}

	@Test
	public void mailingListDeclinedIsNotAskedAgain() throws Exception
	{
		app.mailingList( activity, job() );
		shadowOf( Looper.getMainLooper() ).idle();
		activity.findViewById( R.id.no ).performClick();
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );
		assertNull( activity.findViewById( R.id.login ) );
		// Declining still completes the job, removes the overlay and sets the registered flag,
		// which the test name ties to not asking again.
		assertTrue( app.getMailingListRegistered() );
	}

	@Test
	public void promoPopupShowsTheServersPromo() throws Exception
	{
		app.promoPopup( activity, job() );
		waitFor( () -> activity.findViewById( R.id.promopopupContainer ) != null );
		View popup = activity.findViewById( R.id.promopopupContainer );
		WebView web = (WebView) popup.findViewById( R.id.content );
		// The popup loads the server's HTML into its WebView; the test reads back the exact data
		// that was loaded.
		assertEquals( "<h1>Spring offer</h1><p>Two tickets for one.</p>\n", shadowOf( web ).getLastLoadDataWithBaseURL().data );
		// The job waits for the popup to be closed.
		assertNull( result.get() );
		popup.findViewById( R.id.mbButton ).performClick();
		// Closing hides the popup with INVISIBLE rather than detaching it.
		assertEquals( View.INVISIBLE, popup.getVisibility() );
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );
	}

	@Test
	public void noPromoOrAFailedFetchShowsNoPopup() throws Exception
	{
		// The job must still report when no popup is shown: first with id 77, then with the server
		// stopped so that the fetch fails; neither case attaches a popup.
		app.setAppId( activity, 77 );
		app.promoPopup( activity, job() );
		waitFor( () -> result.get() != null );
		result.set( null );
		server.stop();
		app.promoPopup( activity, job() );
		waitFor( () -> result.get() != null );
		assertNull( activity.findViewById( R.id.promopopupContainer ) );
	}

	@Test
	public void categoryLoginAsksTheServer() throws Exception
	{
		JSONObject members = AppsBuilderApplication.getABCategory( activity, new ArrayList<Integer>( Arrays.asList( 1 ) ) );
		View content = activity.findViewById( android.R.id.content );
		// Category 0 has no auth option, so the check passes at once.
		app.checkAuthApp( activity, content, AppsBuilderApplication.getABCategory( activity, new ArrayList<Integer>( Arrays.asList( 0 ) ) ), auth(), false );
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );

		result.set( null );
		app.checkAuthApp( activity, content, members, auth(), false );
		// Category 1 enables auth, so the overlay appears with its password field shown.
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( View.VISIBLE, activity.findViewById( R.id.password ).getVisibility() );
		type( R.id.username, "anna" );
		type( R.id.password, "wrong" );
		activity.findViewById( R.id.yes ).performClick();
		waitFor( () -> activity.findViewById( R.id.mbMessage ) != null );
		// A wrong password leaves the overlay up and gives no result; only the error bar appears.
		assertNotNull( activity.findViewById( R.id.login ) );
		assertNull( result.get() );
		type( R.id.password, "secret" );
		activity.findViewById( R.id.yes ).performClick();
		waitFor( () -> result.get() != null );
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );
		// The login is posted to the path that carries app id 1234, with the typed username as a
		// form field.
		assertEquals( "anna", last( "/login/1234" ).fields.get( "username" ) );
		assertNull( activity.findViewById( R.id.login ) );
		// Success stores a login timeout, so the next check on the same category passes at once.
		assertTrue( app.getTimeoutAuthentication( activity ) != -1 );

		result.set( null );
		app.checkAuthApp( activity, content, members, auth(), false );
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );
	}

	@Test
	public void cancelledLoginFails() throws Exception
	{
		app.checkAuthApp( activity, activity.findViewById( android.R.id.content ), AppsBuilderApplication.getABCategory( activity, new ArrayList<Integer>( Arrays.asList( 1 ) ) ), auth(), false );
		shadowOf( Looper.getMainLooper() ).idle();
		// Cancelling answers FAILED and stores no login.
		activity.findViewById( R.id.no ).performClick();
		assertEquals( AppsBuilderApplication.ABResult.FAILED, result.get() );
		assertEquals( -1, app.getTimeoutAuthentication( activity ) );
	}

	@Test
	public void logoutForgetsTheLoginAndTellsTheServer() throws Exception
	{
		app.setTimeoutAuthentication( activity );
		app.logout( activity, new AppsBuilderApplication.OnAsyncDownloadCompleteListener()
		{
			public void onAsyncDownloadComplete( AppsBuilderApplication.DownloadData data )
			{
				result.set( data._result );
			}
		});
		// The login is forgotten before the server answers; the listener then gets the body 1.
		assertEquals( -1, app.getTimeoutAuthentication( activity ) );
		waitFor( () -> result.get() != null );
		assertEquals( "1", result.get() );
		assertNotNull( last( "/logout/1234" ) );
	}

	@Test
	public void facebookLoginRegistersTheTokenAndLogoutClosesTheSession() throws Exception
	{
		// The session opens at once here, and its access token is then posted to the server.
		app.facebookLoginClicked( activity, "fb-app", null, auth() );
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, result.get() );
		assertTrue( app.getFacebookAuthenticate() );
		waitFor( () -> last( "/facebook/register" ) != null );
		assertEquals( Session.getActiveSession().getAccessToken(), last( "/facebook/register" ).fields.get( "access_token" ) );
		app.onClickLogout( activity );
		// Logging out closes the active session and clears the flag.
		assertTrue( Session.getActiveSession().isClosed() );
		assertFalse( app.getFacebookAuthenticate() );
	}

	@Test
	public void facebookLoginOfflineTellsTheUser() throws Exception
	{
		// With no active network the login stops, showing the connection message and giving no
		// result.
		shadowOf( (ConnectivityManager) activity.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		app.facebookLoginClicked( activity, "fb-offline", null, auth() );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "Check your internet connection", barText() );
		assertNull( result.get() );
		assertFalse( app.getFacebookAuthenticate() );
	}

	@Test
	public void imagesComeThroughTheSharedQueueAndCache() throws Exception
	{
		String url = app.getServer() + "/images/logo.png";
		ImageLoader loader = AppsBuilderApplication.getImageLoader( activity );
		// The same shared loader is returned on each call.
		assertSame( loader, AppsBuilderApplication.getImageLoader( activity ) );
		AppsBuilderApplication.addImageRequest( activity, new ImageRequest( url, new com.android.volley.Response.Listener<Bitmap>()
		{
			public void onResponse( Bitmap bitmap )
			{
				result.set( bitmap );
			}
		}, 0, 0, Bitmap.Config.ARGB_8888, null ) );
		waitFor( () -> result.get() != null );
		// The test image that the server sends is 32 pixels wide.
		assertEquals( 32, ( (Bitmap) result.get() ).getWidth() );
		// Images are cached in a folder under the cache dir named after the app id.
		assertTrue( new File( activity.getCacheDir(), "appsbuilder_1234/images" ).isDirectory() );
		loader.get( url, ImageLoader.getImageListener( new android.widget.ImageView( activity ), 0, 0 ) );
		// Loading the same URL through the loader ends up in its memory cache.
		waitFor( () -> loader.isCached( url, 0, 0 ) );
	}

	@Test
	public void feedIsHandedOverOnce() throws Exception
	{
		JSONObject feed = new JSONObject( "{\"title\":\"Today\"}" );
		String tag = app.setNextFeed( activity, feed );
		// The feed is stored under the returned tag and read back by that tag.
		assertEquals( feed.toString(), app.getFeed( activity, tag ).toString() );
		// Reading removes the entry, so a feed can be read only once.
		assertFalse( activity.getSharedPreferences( AppsBuilderApplication.AB_SHARED_PREFERENCES, 0 ).contains( tag ) );
	}

	@Test
	public void appTreeIsWalkedByPositions() throws Exception
	{
		// Positions walk the tree by child index: 0 reaches News, then 0 again reaches Today.
		assertEquals( "Today", AppsBuilderApplication.getABCategory( activity, new ArrayList<Integer>( Arrays.asList( 0, 0 ) ) ).getString( "name" ) );
		// An index past the end gives null, and a null list gives the root itself.
		assertNull( AppsBuilderApplication.getABCategory( activity, new ArrayList<Integer>( Arrays.asList( 5 ) ) ) );
		assertSame( AppsBuilderApplication.getJsonApp( activity ), AppsBuilderApplication.getABCategory( activity, null ) );
		app.addContentToTree( activity, new ArrayList<Integer>( Arrays.asList( 0, 0 ) ), new JSONArray( "[{\"name\":\"Morning\"}]" ) );
		// addContentToTree puts the array under Today, which is then reached with 0, 0, 0.
		assertEquals( "Morning", AppsBuilderApplication.getABCategory( activity, new ArrayList<Integer>( Arrays.asList( 0, 0, 0 ) ) ).getString( "name" ) );
	}

	@Test
	public void integrityAndBeaconsNeedNonEmptyArrays() throws Exception
	{
		assertEquals( AppsBuilderApplication.ABResult.SUCCESS, app.checkForIntegrity( activity, AppsBuilderApplication.getJsonApp( activity ) ) );
		// An empty categories array or a null JSON fails the check.
		assertEquals( AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity( activity, new JSONObject( "{\"categories\":[]}" ) ) );
		assertEquals( AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity( activity, null ) );
		assertTrue( AppsBuilderApplication.hasBeacons( activity ) );
		app.setJsonApp( new JSONObject( "{\"beacons\":[]}" ) );
		// hasBeacons also needs a non-empty array.
		assertFalse( AppsBuilderApplication.hasBeacons( activity ) );
	}

	@Test
	public void settingsKeepTheServerAndTheFirstStart() throws Exception
	{
		app.setServer( activity, "http://localhost:9999" );
		// The stored server does not change when another URL is set.
		assertEquals( "http://localhost:8089", app.getServer() );
		assertTrue( app.isFirstStart( activity ) );
		// isFirstStart answers true only on its first call.
		assertFalse( app.isFirstStart( activity ) );
	}

	@Test
	public void initStartsLocationRetrieval() throws Exception
	{
		AppsBuilderApplication.mLocationClient = null;
		app.init( activity, new AppsBuilderMain.OnABModeListener()
		{
			public void callback( AppsBuilderApplication.ABMode mode )
			{
				result.set( mode );
			}
		});
		// init reports RELEASE mode and sets the static location client that was cleared above.
		assertEquals( AppsBuilderApplication.ABMode.RELEASE, result.get() );
		assertNotNull( AppsBuilderApplication.mLocationClient );
		Location fix = new Location( LocationManager.GPS_PROVIDER );
		fix.setLatitude( 45.07 );
		fix.setLongitude( 7.68 );
		fix.setTime( System.currentTimeMillis() );
		shadowOf( (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE ) ).simulateLocation( fix );
		// A simulated GPS fix is read back through the location client.
		assertEquals( 45.07, AppsBuilderApplication.getGoogleServicesLocationClient( activity ).getLastLocation().getLatitude(), 0 );
	}

	@Test
	public void messageBarHidesOnClickOrAfterAWhile() throws Exception
	{
		app.getAbMessageBar( activity, true ).show( "Saved", "UNDO", R.drawable.icon, new com.seldelia.Other.MessageBar.OnMessageClickListener()
		{
			public void onMessageClick()
			{
				result.set( "clicked" );
			}
		});
		// A bar that won't hide is still there after ten seconds.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 10 ) );
		assertEquals( "Saved", barText() );
		assertEquals( "UNDO", ( (TextView) activity.findViewById( R.id.mbButton ) ).getText().toString() );
		activity.findViewById( R.id.mbButton ).performClick();
		assertEquals( "clicked", result.get() );
		// Clicking the action runs the listener and removes the bar.
		assertNull( activity.findViewById( R.id.mbMessage ) );

		app.getAbMessageBar( activity, false ).show( "Hello", "OK", -1, null );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "Hello", barText() );
		// Ten seconds is longer than the four-second delay, so the auto-hiding bar is gone.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 10 ) );
		assertNull( activity.findViewById( R.id.mbMessage ) );
	}
}
