/*
 * The App's static helpers. getRemoteFile is the single HTTP path: it adds the app and device
 * headers and hands the body to a listener, on a new thread unless told to block. The login flow
 * builds on it: checkForAppAuth inflates and styles the overlay, attaches it through
 * prepareRunnableAuth, posts the typed credentials and saves the login on success, while logout
 * removes that login again. The remaining helpers wrap single platform checks for the network, the
 * keyboard and Bluetooth.
 */
package com.seldelia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The static helpers the App shares: remote files, push registration, the login overlay
 * and the device checks.
 */
public class Utilities
{
	/**
	 * The result type that AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener names.
	 */
	public static class FileRequestQueue
	{
	}

	/**
	 * @return an intent that opens the App in PUSH mode showing the message
	 */
	public static Intent getPushIntent( Context context, String message )
	{
		// Opens AppsBuilderMain with the message in the extra that its push branch reads.
		Intent intent = new Intent( context, AppsBuilderMain.class );
		intent.putExtra( AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, message );
		return intent;
	}

	/**
	 * Downloads url, posting data as form fields (a GET when data is null).
	 *
	 * @param listener	gets the body, or null when the request fails; it may be null
	 * @param sync		true to run on the calling thread, which then must not be the main one;
	 * 					false to run on a background thread, where the listener is called
	 */
	public static void getRemoteFile( final Context context, final String url, final HashMap<String, String> data, final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener, boolean sync )
	{
		Runnable request = new Runnable()
		{
			public void run()
			{
				// SyncHttpClient completes the request and calls the handler before get or post
				// returns, which is why the whole request is wrapped in a Runnable that can be
				// sent to its own thread.
				SyncHttpClient client = new SyncHttpClient();
				for( Map.Entry<String, String> entry : getGenericAppsBuilderHeaders( context, false ).entrySet() )
				{
					client.addHeader( entry.getKey(), entry.getValue() );
				}
				AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler()
				{
					// There is one DownloadData per request; on failure it is passed on with
					// _result never set.
					AppsBuilderApplication.DownloadData result = new AppsBuilderApplication.DownloadData();
					@Override
					public void onSuccess( int statusCode, Header[] headers, byte[] response )
					{
						result._result = new String( response );
						if( listener != null )
							listener.onAsyncDownloadComplete( result );
					}
					@Override
					public void onFailure( int statusCode, Header[] headers, byte[] errorResponse, Throwable e )
					{
						if( listener != null )
							listener.onAsyncDownloadComplete( result );
					}
				};
				// A null map means GET; any map, even an empty one, means a form POST, which
				// logout relies on.
				if( data == null )
					client.get( url, handler );
				else
					client.post( url, new RequestParams( data ), handler );
			}
		};
		// With sync set, the caller blocks until the listener has returned.
		if( sync )
			request.run();
		else
			new Thread( request ).start();
	}

	/**
	 * @param json	true to ask the server for a JSON answer
	 * @return the headers that tell the server which app and device call
	 */
	public static HashMap<String, String> getGenericAppsBuilderHeaders( Context context, boolean json )
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put( "X-AppsBuilder-AppId", context.getString( R.string.app_id ) );
		headers.put( "X-AppsBuilder-Id", AppsBuilderApplication.getAppsBuilderId( context ) );
		headers.put( "X-AppsBuilder-Device", Build.MANUFACTURER + " " + Build.MODEL );
		if( json )
			headers.put( "Accept", "application/json" );
		return headers;
	}

	public static void registerDevice( Activity activity )
	{
		GCMIntentService.registerGoogleCloudMessaging( activity, GCMIntentService.GCM_SENDER_ID );
	}

	public static void hideSoftwareKeyboard( Activity activity )
	{
		// Without a focused view there is no window token to hide the keyboard from, so nothing
		// happens.
		View focus = activity.getCurrentFocus();
		if( focus != null )
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow( focus.getWindowToken(), 0 );
		}
	}

	/**
	 * @return true when the active network is connected
	 */
	public static boolean isNetworkAvailable( Context context )
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as unavailable, and so does a network that is still
		// connecting.
		return info != null && info.isConnected();
	}

	/**
	 * @return the overlay that asks for a username (or an email) and a password
	 */
	public static View inflateLoginView( Activity activity )
	{
		ViewGroup container = (ViewGroup) activity.findViewById( android.R.id.content );
		// Inflated against the content view for its layout params but left detached;
		// prepareRunnableAuth attaches it.
		return activity.getLayoutInflater().inflate( R.layout.login, container, false );
	}

	/**
	 * Styles the overlay as a dialog over the screen, taking the touches meant for the views below.
	 */
	public static void prepareDialogStyle( Activity activity, View view )
	{
		view.setBackgroundColor( activity.getResources().getColor( R.color.overlay ) );
		// A clickable root consumes taps so they do not reach the views beneath the overlay.
		view.setClickable( true );
	}

	/**
	 * Attaches the overlay to the activity's content: its yes button runs yes, its no button
	 * removes it and runs no.
	 *
	 * @param password	true to show the password field
	 */
	public static void prepareRunnableAuth( Activity activity, final View view, final Runnable yes, final Runnable no, boolean password )
	{
		// GONE rather than INVISIBLE, so the hidden field also gives up its space in the layout.
		view.findViewById( R.id.password ).setVisibility( password ? View.VISIBLE : View.GONE );
		view.findViewById( R.id.yes ).setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// yes leaves the overlay attached; its runnable decides when to remove it, so a
				// failed attempt can be retried in place.
				yes.run();
			}
		});
		view.findViewById( R.id.no ).setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				( (ViewGroup) view.getParent() ).removeView( view );
				// The overlay is detached before no runs, so no sees the screen without it.
				no.run();
			}
		});
		( (ViewGroup) activity.findViewById( android.R.id.content ) ).addView( view );
	}

	/**
	 * @return the app JSON's mailing list settings, empty when it has none
	 */
	public static JSONObject getMailingListEnabled( Activity activity )
	{
		JSONObject mailingList = AppsBuilderApplication.getJsonApp( activity ).optJSONObject( "mailinglist" );
		// An empty object lets callers use opt lookups without a null check.
		return mailingList != null ? mailingList : new JSONObject();
	}

	/**
	 * A saved login passes at once; else the overlay asks username and password and the server
	 * checks them. The view is hidden while the login is asked.
	 */
	public static void checkForAppAuth( final Activity activity, final View view, final AppsBuilderApplication.OnABAuthListener listener, boolean isHome )
	{
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no saved login; any other value lets the user through without the overlay.
		if( app.getTimeoutAuthentication( activity ) != -1 )
		{
			// The answer comes synchronously on the caller's thread, and view is never hidden on
			// this path.
			listener.onAuthListener( AppsBuilderApplication.ABResult.SUCCESS );
			return;
		}
		final View login = inflateLoginView( activity );
		prepareDialogStyle( activity, login );
		// view stays hidden until the login succeeds or is cancelled; both of those paths make it
		// visible again.
		view.setVisibility( View.GONE );
		Runnable yes = new Runnable()
		{
			public void run()
			{
				hideSoftwareKeyboard( activity );
				HashMap<String, String> data = new HashMap<String, String>();
				data.put( "username", ( (EditText) login.findViewById( R.id.username ) ).getText().toString() );
				data.put( "password", ( (EditText) login.findViewById( R.id.password ) ).getText().toString() );
				String url = app.getServer() + String.format( activity.getString( R.string.login ), AppsBuilderApplication.getAppId() );
				getRemoteFile( activity, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener()
				{
					public void onAsyncDownloadComplete( AppsBuilderApplication.DownloadData result )
					{
						// Only a body of exactly 1 counts as a valid login, and a failed request,
						// whose _result was never set, also lands here.
						if( !"1".equals( result._result ) )
						{
							// The overlay stays for another try and the listener is not called, so
							// the caller waits until a success or a cancel.
							app.getAbMessageBar( activity, false ).show( "Wrong username or password.", "RETRY", -1, null );
							return;
						}
						// The login is saved before the UI update, so a check made right after
						// success already skips the overlay.
						app.setTimeoutAuthentication( activity );
						// This listener runs on the request's thread, so the view changes and the
						// caller's listener are moved to the main thread.
						activity.runOnUiThread( new Runnable()
						{
							public void run()
							{
								( (ViewGroup) login.getParent() ).removeView( login );
								view.setVisibility( View.VISIBLE );
								listener.onAuthListener( AppsBuilderApplication.ABResult.SUCCESS );
							}
						});
					}
				}, false );
			}
		};
		Runnable no = new Runnable()
		{
			public void run()
			{
				view.setVisibility( View.VISIBLE );
				listener.onAuthListener( AppsBuilderApplication.ABResult.FAILED );
			}
		};
		prepareRunnableAuth( activity, login, yes, no, true );
	}

	/**
	 * Forgets the saved login and tells the server; the listener gets its answer.
	 */
	public static void logout( Activity activity, AppsBuilderApplication.OnAsyncDownloadCompleteListener listener )
	{
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The saved login is removed with a synchronous commit before the request is sent, so it
		// is gone even when the server cannot be reached.
		activity.getSharedPreferences( AppsBuilderApplication.AB_SHARED_PREFERENCES, 0 ).edit().remove( "auth_timeout" ).commit();
		String url = app.getServer() + String.format( activity.getString( R.string.logout ), AppsBuilderApplication.getAppId() );
		// The empty map makes this a POST with no form fields.
		getRemoteFile( activity, url, new HashMap<String, String>(), listener, false );
	}

	/**
	 * Answers true when Bluetooth is on; when it is off asks the user to switch it on and
	 * answers false, as it does when the device has none.
	 */
	public static void verifyBluetooth( Activity activity, AppsBuilderApplication.OnSuccessListener listener )
	{
		// null on a device without Bluetooth.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if( adapter == null )
		{
			listener.callback( false );
		}
		else if( adapter.isEnabled() )
		{
			listener.callback( true );
		}
		else
		{
			// This only starts the system request: false is answered at once without waiting for
			// the user's choice, so a later call is needed to see the new state.
			activity.startActivity( new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE ) );
			listener.callback( false );
		}
	}
}
