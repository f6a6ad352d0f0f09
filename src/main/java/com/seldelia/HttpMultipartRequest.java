/*
 * Sends form data and media files as a multipart POST to either the feed-converter or the
 * form-generator endpoint. The constructor picks the URL, collects string parameters and calls
 * prepareSend, which puts files and strings into one RequestParams. executeSend must follow
 * construction: it posts with a blocking client and delivers the body, or an error JSON, to the
 * listener.
 */
package com.seldelia;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartRequest
{

	private RequestParams fileParams;
	private final String LOG_TAG = "HttpMultipartRequest";
	private String sUrl = null;
	private Activity activity;
	public HttpMultipartRequest( Fragment fragment, Activity activity, JSONObject formDatas, HashMap<String, String> media,  HashMap<String, String> mediaNames, JSONObject category, boolean isFeedFilter, String formId )
	{
		this.activity = activity;

		AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());

		// Feed-filter mode targets the converter and needs the category's "option" object;
		// otherwise formId is appended to the form endpoint.
		if( isFeedFilter )
		{
			sUrl = app.getServer() + activity.getString( R.string.get_feed_converter );
		}
		else
		{
			sUrl = app.getServer() + activity.getString( R.string.post_form_generator ) + formId;
		}

		HashMap<String, String> datas = new HashMap<String, String>();
		if( isFeedFilter )
		{
			JSONObject option = category.optJSONObject( "option" );
			String pid = option.optString( "pid", "" );
			if( !TextUtils.isEmpty( pid ) )
			{
				datas.put( "pid", pid );
			}
			String url = option.optString( "url" );

			// Without a feed url the constructor returns before prepareSend, so no parameters are
			// built.
			if( TextUtils.isEmpty( url ) )
			{
				return;
			}

			datas.put( "id", String.valueOf( AppsBuilderApplication.getAppId() ) );

			try
			{
				// A relative feed url such as "/feed/1" gets the server prefixed before it is
				// URI-encoded.
				String feedUrl = option.getString( "url" );
				if(feedUrl.startsWith( "/" ))
				{
					feedUrl = app.getServer() + feedUrl;
				}
				datas.put( "url", Uri.encode( feedUrl ) );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}

		// The form fields travel as one JSON string in both modes.
		datas.put("formdatas", formDatas.toString());

		prepareSend(media, datas);
	}

	private void prepareSend( HashMap<String, String> media, HashMap<String, String> params )
	{
		fileParams = new RequestParams();

		Iterator<String> it = media.keySet().iterator();
		while( it.hasNext() )
		{
			String key = it.next();
			String value = media.get( key );
			Log.i( "XXX", "M KEY: " + key );
			Log.i( "XXX", "M VALUE: " + value );
			// Each media value is a file path; a file that is not found is skipped silently by the
			// empty catch.
			File myFile = new File( value );
			try
			{
				fileParams.put( key, myFile );
			}
			catch( FileNotFoundException e )
			{
			}
		}

		it = params.keySet().iterator();
		while( it.hasNext() )
		{
			String key = it.next();
			String value = params.get( key );
			Log.i( "XXX", "S KEY: " + key );
			Log.i( "XXX", "S VALUE: " + value );

			fileParams.put(key, value);
		}
	}

	public InputStream executeSend( final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener)
	{
		SyncHttpClient client = new SyncHttpClient();
		// The client retries up to 3 times, with a 30000 ms timeout.
		client.setMaxRetriesAndTimeout( 3, 30000 );
		client.setEnableRedirects( true );
		HashMap<String, String> h = Utilities.getGenericAppsBuilderHeaders( activity, false );
		for( Map.Entry<String, String> entry : h.entrySet() )
		{
			// Headers whose key or value is empty are skipped.
			if( !TextUtils.isEmpty( entry.getKey() ) && !TextUtils.isEmpty( entry.getValue() ) )
			{
				client.addHeader( entry.getKey(), entry.getValue() );
			}
		}
		client.setUserAgent( System.getProperty( "http.agent" ) );
		// SyncHttpClient blocks the calling thread, so the handler below has run before
		// executeSend returns.
		client.post(sUrl, fileParams,  new AsyncHttpResponseHandler() {
			AppsBuilderApplication.DownloadData result = new AppsBuilderApplication.DownloadData();
			@Override
			public void onSuccess( int statusCode, Header[] headers, byte[] response )
			{
				result._result = new String(response);
				listener.onAsyncDownloadComplete(result);
			}
			@Override
			public void onFailure( int statusCode, Header[] headers, byte[] errorResponse, Throwable e )
			{
				// A failure is reported as the body {"error":true}, so the listener receives a
				// result in both cases.
				result._result = "{\"error\":true}";
				listener.onAsyncDownloadComplete(result);
			}
		});
		// The return is always null; the response arrives only through the listener.
		return null;
	}
}
