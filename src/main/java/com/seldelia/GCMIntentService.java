/*
 * Handles Google Cloud Messaging callbacks and turns pushes into notifications. A new registration
 * id is posted to the app's server through registerOnAppsBuilderServer. Each incoming message's
 * JSON payload is parsed and passed to generateNotification, which opens either a link or the
 * app's own push intent. registerGoogleCloudMessaging is the static entry point: it starts GCM
 * registration, or re-sends an existing id and unregisters the device if the server refuses it.
 */
package com.seldelia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService()
	{
		super( GCM_SENDER_ID );
	}

	@Override
	protected void onRegistered( Context context, String registrationId )
	{
		// The server's answer is ignored here; only registerOnAppsBuilderServer records a success.
		registerOnAppsBuilderServer(context, registrationId, new AppsBuilderApplication.OnSuccessListener()
		{
			public void callback( boolean response )
			{
			}
		});
	}

	@Override
	protected void onUnregistered( Context context, String registrationId )
	{
		if( GCMRegistrar.isRegisteredOnServer( context ) )
		{
		}
	}

	@Override
	protected void onMessage( Context context, Intent intent )
	{
		// The "message" extra carries JSON text; a parse failure is caught below, and then no
		// notification is shown.
		String sPush = intent.getExtras().getString( "message" );
		try
		{
			JSONObject push = new JSONObject( sPush );
			Uri uri = null;

			String operation = push.optString( "open" );

			String message = push.optString( "message" );

			if( !operation.equalsIgnoreCase( "url" ) )
			{
				if( operation.equalsIgnoreCase( "link" ) )
				{
					String sUrl = push.optString( "url" );
					uri = Uri.parse( sUrl );
				}
			}

			generateNotification( context, message, uri );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onError( Context context, String errorId )
	{}

	@Override
	protected boolean onRecoverableError( Context context, String errorId )
	{
		return super.onRecoverableError( context, errorId );
	}

	@SuppressWarnings( "deprecation" )
	private void generateNotification( Context c, String message, Uri uri )
	{
		// Masking to the low 28 bits keeps the request code non-negative and different on each
		// push, so earlier PendingIntents are not reused.
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);

		Intent intent;

		if( uri == null )
		{
			intent = Utilities.getPushIntent( c, message );
		}
		else
		{
			intent = new Intent( Intent.ACTION_VIEW, uri );
		}

		PendingIntent pIntent = PendingIntent.getActivity( c, iUniqueId, intent, 0 );

		NotificationManager notificationManager = 
				(NotificationManager) c.getSystemService( Context.NOTIFICATION_SERVICE  );

		NotificationCompat.Builder pushNotification = new NotificationCompat.Builder( c );
		pushNotification.setContentTitle( getString( R.string.app_name ) )
		.setContentIntent( pIntent ).setContentText( message ).setSmallIcon( R.drawable.icon ).setLargeIcon( BitmapFactory.decodeResource( c.getResources(), R.drawable.icon ) );

		pushNotification.setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS );
		pushNotification.setLights( Color.GREEN, 300, 1000 );
		Notification notification = pushNotification.build();
		// Auto-cancel removes the notification when tapped, while no-clear keeps it through a
		// clear-all.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;

		// The fixed id 1 means each new push replaces the previous notification instead of
		// stacking.
		notificationManager.notify( 1, notification );			
	}

	public static void registerGoogleCloudMessaging( final Context context, String sender_id )
	{
		GCMRegistrar.checkDevice( context );
		GCMRegistrar.checkManifest( context );
		final String regId = GCMRegistrar.getRegistrationId( context );
		// An empty id means the device is not yet registered. register runs asynchronously and the
		// id arrives later in onRegistered; otherwise the stored id is re-sent in the background.
		if( regId.equals( "" ) )
		{
			GCMRegistrar.register( context, sender_id );
		}
		else
		{
			AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground( Void... params )
				{
					registerOnAppsBuilderServer(context, regId, new AppsBuilderApplication.OnSuccessListener()
					{
						public void callback( boolean response )
						{
							if( !response )
							{
								GCMRegistrar.unregister( context );
							}
						}
					});
					return null;
				}
			};
			mRegisterTask.execute();
		}
	}

	public static void registerOnAppsBuilderServer(final Context context, String registrationId, final AppsBuilderApplication.OnSuccessListener onSuccessListener)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		// The endpoint is baseurl followed by the push_register pattern, with app_id formatted
		// into it.
		String url = context.getString( R.string.baseurl ) + String.format(context.getString( R.string.push_register ), context.getString( R.string.app_id ));

		data.put( "registrationid", registrationId );
		Utilities.getRemoteFile( context, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener()
		{
			public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data)
			{
				String response = data._result;
				if(response != null)
				{
					// Only the exact body "1", in any case, counts as success and marks the device
					// registered on the server; a null body or any other text reports false.
					if(response.equalsIgnoreCase( "1" ))
					{
						GCMRegistrar.setRegisteredOnServer( context, true );
						onSuccessListener.callback(true);
					}
					else
					{
						onSuccessListener.callback(false);
					}
				}
				else
				{
					onSuccessListener.callback(false);
				}
			}
		}, true);
	}

}
