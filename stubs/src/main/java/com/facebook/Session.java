// Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here). There is no
// Facebook on this machine: opening a session signs in at once with a token made here, kept per
// application id in the app's preferences, so a later session of that id starts
// CREATED_TOKEN_LOADED. Only the members the app calls.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class Session
{
	public interface StatusCallback
	{
		void call( Session session, SessionState state, Exception exception );
	}

	private static final String PREFERENCES = "com.facebook.Session";
	private static final String KEY_APPLICATION_ID = "com.facebook.Session.applicationId";
	private static Session activeSession;

	private final SharedPreferences preferences;
	private final String applicationId;
	private SessionState state;
	private String accessToken;
	private StatusCallback callback;

	private Session( Context context, String applicationId )
	{
		this.preferences = context.getSharedPreferences( PREFERENCES, 0 );
		this.applicationId = applicationId;
		this.accessToken = preferences.getString( applicationId, null );
		this.state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	/** The session of the application id that the bundle names, or null when it names none. */
	public static Session restoreSession( Context context, Object cache, StatusCallback callback, Bundle bundle )
	{
		String id = bundle.getString( KEY_APPLICATION_ID );
		if( id == null )
			return null;
		Session session = new Session( context, id );
		session.callback = callback;
		return session;
	}

	public static void setActiveSession( Session session )
	{
		activeSession = session;
	}

	public static Session getActiveSession()
	{
		return activeSession;
	}

	/** Opens a new session of the active session's application id and makes it active. */
	public static Session openActiveSession( Activity activity, boolean allowLoginUI, StatusCallback callback )
	{
		// The id comes from the active session, so one must already be set, whereas the SDK reads
		// it from the app's metadata. allowLoginUI is also ignored, whereas the SDK returns null
		// when login UI is not allowed and no token is cached.
		Session session = new Session( activity, activeSession.applicationId );
		setActiveSession( session );
		session.openForRead( new OpenRequest( activity ).setCallback( callback ) );
		return session;
	}

	public SessionState getState()
	{
		return state;
	}

	public boolean isOpened()
	{
		return state == SessionState.OPENED;
	}

	public boolean isClosed()
	{
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	/**
	 * Opens at once with a random token and no login screen, calling back before it returns,
	 * whereas the SDK shows login and opens later.
	 */
	public void openForRead( OpenRequest request )
	{
		if( request.callback != null )
			callback = request.callback;
		if( accessToken == null )
		{
			accessToken = UUID.randomUUID().toString();
			preferences.edit().putString( applicationId, accessToken ).commit();
		}
		state = SessionState.OPENED;
		if( callback != null )
			callback.call( this, state, null );
	}

	public void closeAndClearTokenInformation()
	{
		preferences.edit().remove( applicationId ).commit();
		accessToken = null;
		state = SessionState.CLOSED;
		if( callback != null )
			callback.call( this, state, null );
	}

	public static class Builder
	{
		private final Context context;
		private String applicationId;

		public Builder( Context context )
		{
			this.context = context;
		}

		public Builder setApplicationId( String applicationId )
		{
			this.applicationId = applicationId;
			return this;
		}

		public Session build()
		{
			return new Session( context, applicationId );
		}
	}

	public static class OpenRequest
	{
		private StatusCallback callback;

		public OpenRequest( Activity activity )
		{
		}

		public OpenRequest setCallback( StatusCallback callback )
		{
			this.callback = callback;
			return this;
		}
	}
}
