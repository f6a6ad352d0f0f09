// Stand-in for Google Cloud Messaging's GCMRegistrar (a push service, not rebuilt here): it makes
// and keeps the registration id itself and starts the app's GCMIntentService with it, as the push
// service would. Only the members the app calls.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar
{
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String KEY_REGISTRATION_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar()
	{
	}

	/** Every device here can receive pushes through this stand-in. */
	public static void checkDevice( Context context )
	{
	}

	/** Throws when the app does not declare its GCMIntentService. */
	public static void checkManifest( Context context )
	{
		try
		{
			// Only the service is looked up, whereas the library checks the app's C2D_MESSAGE
			// permission and its GCM receivers.
			context.getPackageManager().getServiceInfo( serviceName( context ), 0 );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			throw new IllegalStateException( "No " + serviceName( context ).getClassName() + " in the manifest" );
		}
	}

	/** The kept registration id, "" when none. */
	public static String getRegistrationId( Context context )
	{
		return preferences( context ).getString( KEY_REGISTRATION_ID, "" );
	}

	public static void register( Context context, String... senderIds )
	{
		// The id is made here and kept before the service runs, whereas the library gets it from
		// Google's servers and stores it when the answer reaches the service.
		String regId = UUID.randomUUID().toString();
		preferences( context ).edit().putString( KEY_REGISTRATION_ID, regId ).commit();
		startService( context, GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId );
	}

	public static void unregister( Context context )
	{
		String regId = getRegistrationId( context );
		preferences( context ).edit().remove( KEY_REGISTRATION_ID ).remove( KEY_ON_SERVER ).commit();
		startService( context, GCMBaseIntentService.EXTRA_UNREGISTERED, regId );
	}

	public static boolean isRegisteredOnServer( Context context )
	{
		return preferences( context ).getBoolean( KEY_ON_SERVER, false );
	}

	public static void setRegisteredOnServer( Context context, boolean flag )
	{
		preferences( context ).edit().putBoolean( KEY_ON_SERVER, flag ).commit();
	}

	private static void startService( Context context, String extra, String value )
	{
		Intent intent = new Intent( GCMBaseIntentService.ACTION_REGISTRATION );
		intent.setComponent( serviceName( context ) );
		intent.putExtra( extra, value );
		context.startService( intent );
	}

	private static ComponentName serviceName( Context context )
	{
		return new ComponentName( context.getPackageName(), context.getPackageName() + ".GCMIntentService" );
	}

	private static SharedPreferences preferences( Context context )
	{
		return context.getSharedPreferences( PREFERENCES, 0 );
	}
}
