/*
 * Runs GCMIntentService under Robolectric on push and registration intents, then checks the shadow
 * NotificationManager and the AppsBuilderServer. A push is a RECEIVE intent whose "message" extra
 * is itself JSON, with its own "open" and "message" fields. The tests look for the result as
 * notification id 1.
 */
package com.seldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

@RunWith( RobolectricTestRunner.class )
public class GCMIntentServiceTest extends ServerTestCase
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

	private void receive( String message )
	{
		// ServiceController runs create, then onStartCommand with flags 0 and start id 1, which
		// hands the intent to the service.
		Intent intent = new Intent( GCMBaseIntentService.ACTION_RECEIVE ).putExtra( "message", message );
		Robolectric.buildService( GCMIntentService.class, intent ).create().startCommand( 0, 1 );
	}

	@Test
	public void pushOpensTheAppWithItsText() throws Exception
	{
		receive( "{\"open\":\"url\",\"message\":\"Doors open at 9\"}" );
		waitFor( () -> shadowOf( manager ).getNotification( 1 ) != null );
		Notification notification = shadowOf( manager ).getNotification( 1 );
		assertEquals( "Seldelia", shadowOf( notification ).getContentTitle().toString() );
		assertEquals( "Doors open at 9", shadowOf( notification ).getContentText().toString() );
		int flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
		// Masking checks that all three flags are set and ignores any other flags the notification
		// has.
		assertEquals( flags, notification.flags & flags );
		Intent opened = shadowOf( notification.contentIntent ).getSavedIntent();
		assertEquals( AppsBuilderMain.class.getName(), opened.getComponent().getClassName() );
		assertEquals( "Doors open at 9", opened.getStringExtra( AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT ) );
	}

	@Test
	public void linkPushOpensItsUrlAndBadJsonShowsNothing() throws Exception
	{
		// The bad JSON goes first, and exactly one notification must be listed once the link
		// push's notification appears.
		receive( "not json" );
		receive( "{\"open\":\"link\",\"message\":\"New photos\",\"url\":\"http://localhost:8089/photos\"}" );
		waitFor( () -> shadowOf( manager ).getNotification( 1 ) != null );
		assertEquals( 1, shadowOf( manager ).size() );
		Intent opened = shadowOf( shadowOf( manager ).getNotification( 1 ).contentIntent ).getSavedIntent();
		assertEquals( Intent.ACTION_VIEW, opened.getAction() );
		assertEquals( "http://localhost:8089/photos", opened.getDataString() );
	}

	@Test
	public void failedRegistrationUnregistersTheOldId() throws Exception
	{
		// register keeps a new id at once, but Robolectric only records the service intent it
		// starts, so no request is posted.
		GCMRegistrar.register( context, GCMIntentService.GCM_SENDER_ID );
		server.stop();
		GCMIntentService.registerGoogleCloudMessaging( context, GCMIntentService.GCM_SENDER_ID );
		// With the server down, the kept id must be removed, which makes getRegistrationId give an
		// empty string.
		waitFor( () -> GCMRegistrar.getRegistrationId( context ).isEmpty() );
		assertFalse( GCMRegistrar.isRegisteredOnServer( context ) );
		assertNull( last( "/push/register/1234" ) );
	}
}
