/*
 * The launcher screen. After the application's init picks a mode, a push launch shows the stored
 * home at once along with the push text. Any other mode downloads the app JSON, checks it and
 * stores it. The start jobs then run one after another, each started from the previous job's
 * callback. The home appears only when the final login check answers SUCCESS.
 */
package com.seldelia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.seldelia.AppsBuilderApplication.ABMode;
import com.seldelia.AppsBuilderApplication.ABResult;
import com.seldelia.Other.MessageBar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher activity: it initializes the App, fetches the app JSON, runs the start jobs in
 * turn and lists the top categories.
 */
public class AppsBuilderMain extends Activity
{
	/**
	 * The callback to be invoked with the mode that init has selected
	 */
	public interface OnABModeListener
	{
		void callback( AppsBuilderApplication.ABMode mode );
	}

	private AppsBuilderApplication app;
	/**
	 * The home TextView that showHome fills and that startJobs hands to checkAuthApp.
	 */
	private TextView content;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.main );
		content = (TextView) findViewById( R.id.home );
		app = (AppsBuilderApplication) getApplication();
		app.init( this, new OnABModeListener()
		{
			public void callback( ABMode mode )
			{
				if( mode == ABMode.PUSH )
				{
					showHome();
					// The text comes from the extra that Utilities.getPushIntent sets, and the bar
					// stays until its OK is clicked.
					String push = getIntent().getStringExtra( AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT );
					app.getAbMessageBar( AppsBuilderMain.this, true ).show( push, "OK", -1, null );
				}
				else
				{
					fetchApp();
				}
			}
		});
	}

	/**
	 * Fetches the app JSON from the server; a failed fetch or a JSON without categories
	 * offers a retry.
	 */
	private void fetchApp()
	{
		String url = app.getServer() + String.format( getString( R.string.get_app ), AppsBuilderApplication.getAppId() );
		Utilities.getRemoteFile( this, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener()
		{
			public void onAsyncDownloadComplete( AppsBuilderApplication.DownloadData data )
			{
				// A failed request with no body, or a body that is not JSON, leaves json null, so
				// the integrity check fails and the retry bar appears.
				JSONObject json = null;
				try
				{
					json = new JSONObject( data._result );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
				if( app.checkForIntegrity( AppsBuilderMain.this, json ) == ABResult.SUCCESS )
				{
					app.setJsonApp( json );
					// The download listener runs on the background thread that getRemoteFile
					// started, so the jobs, which show UI, are moved to the main thread.
					runOnUiThread( new Runnable()
					{
						public void run()
						{
							startJobs();
						}
					});
				}
				else
				{
					app.getAbMessageBar( AppsBuilderMain.this, true ).show( "The app could not be loaded.", "RETRY", -1, new MessageBar.OnMessageClickListener()
					{
						public void onMessageClick()
						{
							// The bar stays until this click, then the whole download is repeated.
							fetchApp();
						}
					});
				}
			}
		}, false );
	}

	/**
	 * beacons, mailingList, promoPopup and checkAuthApp for the home, each from the one
	 * before's callback; then the home.
	 */
	private void startJobs()
	{
		final Activity activity = this;
		app.beacons( activity, new AppsBuilderApplication.OnJobCompleteListener()
		{
			public void callback( ABResult result )
			{
				app.mailingList( activity, new AppsBuilderApplication.OnJobCompleteListener()
				{
					public void callback( ABResult result )
					{
						app.promoPopup( activity, new AppsBuilderApplication.OnJobCompleteListener()
						{
							public void callback( ABResult result )
							{
								// A null position list makes getABCategory return the app JSON
								// root, so the login check is made for the app as a whole rather
								// than for one category.
								app.checkAuthApp( activity, content, AppsBuilderApplication.getABCategory( activity, null ), new AppsBuilderApplication.OnABAuthListener()
								{
									public void onAuthListener( ABResult res )
									{
										// A FAILED answer leaves the screen without a home, and
										// nothing retries.
										if( res == ABResult.SUCCESS )
											showHome();
									}
								}, true );
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Lists the top categories' names of the stored app JSON.
	 */
	private void showHome()
	{
		// Posted to the main thread because the push path calls this from init's callback, whose
		// thread is not fixed here.
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				JSONObject json = AppsBuilderApplication.getJsonApp( AppsBuilderMain.this );
				JSONArray categories = json == null ? null : json.optJSONArray( "categories" );
				StringBuilder names = new StringBuilder();
				for( int i = 0; categories != null && i < categories.length(); i++ )
				{
					// Only the first level is listed: with the test's app JSON the text is News
					// and Members, each followed by a newline, and trim drops the last one.
					names.append( categories.optJSONObject( i ).optString( "name" ) ).append( '\n' );
				}
				content.setText( names.toString().trim() );
			}
		});
	}
}
