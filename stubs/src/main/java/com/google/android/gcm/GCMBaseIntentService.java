// Stand-in for Google Cloud Messaging's GCMBaseIntentService (a push service, not rebuilt here):
// an IntentService that hands a REGISTRATION intent to onRegistered, onUnregistered or onError,
// and a RECEIVE intent to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService( String... senderIds )
	{
		super( "GCMIntentService-" + senderIds[0] );
	}

	protected abstract void onRegistered( Context context, String registrationId );

	protected abstract void onUnregistered( Context context, String registrationId );

	protected abstract void onMessage( Context context, Intent intent );

	protected abstract void onError( Context context, String errorId );

	protected boolean onRecoverableError( Context context, String errorId )
	{
		return true;
	}

	@Override
	protected final void onHandleIntent( Intent intent )
	{
		Context context = getApplicationContext();
		if( ACTION_RECEIVE.equals( intent.getAction() ) )
		{
			// Every RECEIVE intent goes to onMessage, whereas the library sends deleted-messages
			// notices to onDeletedMessages.
			onMessage( context, intent );
		}
		else if( ACTION_REGISTRATION.equals( intent.getAction() ) )
		{
			// Errors go straight to onError, whereas the library first offers
			// service-not-available errors to onRecoverableError and retries.
			if( intent.hasExtra( EXTRA_ERROR ) )
				onError( context, intent.getStringExtra( EXTRA_ERROR ) );
			else if( intent.hasExtra( EXTRA_UNREGISTERED ) )
				onUnregistered( context, intent.getStringExtra( EXTRA_UNREGISTERED ) );
			else
				onRegistered( context, intent.getStringExtra( EXTRA_REGISTRATION_ID ) );
		}
	}
}
