/*
 * Sends HttpMultipartRequest forms and feed filters to the AppsBuilderServer, whose form and feed
 * paths echo back as JSON what arrived. Each check reads the listener's result right after
 * executeSend returns. So executeSend is expected to finish the exchange and call the listener
 * before it returns.
 */
package com.seldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class HttpMultipartRequestTest extends ServerTestCase
{
	private Activity activity;
	/**
	 * Atomic so that the value the listener sets is visible to the test thread, whichever thread
	 * calls the listener.
	 */
	private final AtomicReference<String> answer = new AtomicReference<String>();
	private final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener = new AppsBuilderApplication.OnAsyncDownloadCompleteListener()
	{
		public void onAsyncDownloadComplete( AppsBuilderApplication.DownloadData data )
		{
			answer.set( data._result );
		}
	};

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		( (AppsBuilderApplication) activity.getApplication() ).setAppId( activity, 1234 );
	}

	@Test
	public void formSendsFieldsAndReadableFiles() throws Exception
	{
		File photo = new File( activity.getCacheDir(), "photo.jpg" );
		Files.write( photo.toPath(), new byte[] { 1, 2, 3, 4, 5 } );
		HashMap<String, String> media = new HashMap<String, String>();
		media.put( "photo", photo.getPath() );
		// There is no such file, so only photo is expected among the files, since the server lists
		// a part as a file only when it carries a filename.
		media.put( "scan", "/no/such/file.pdf" );
		JSONObject formDatas = new JSONObject( "{\"name\":\"Anna\"}" );
		new HttpMultipartRequest( null, activity, formDatas, media, new HashMap<String, String>(), null, false, "42" ).executeSend( listener );
		JSONObject sent = new JSONObject( answer.get() );
		assertEquals( "42", sent.getString( "form" ) );
		assertEquals( formDatas.toString(), sent.getJSONObject( "fields" ).getString( "formdatas" ) );
		// The server measures content as ISO-8859-1 text, one character per byte, so five bytes
		// give 5.
		assertEquals( 5, sent.getJSONObject( "files" ).getJSONObject( "photo" ).getInt( "size" ) );
		assertFalse( sent.getJSONObject( "files" ).has( "scan" ) );

		server.stop();
		new HttpMultipartRequest( null, activity, formDatas, media, new HashMap<String, String>(), null, false, "42" ).executeSend( listener );
		// With the server stopped, the listener must still be called, with a result whose error
		// field is true.
		assertTrue( new JSONObject( answer.get() ).getBoolean( "error" ) );
	}

	@Test
	public void feedFilterSendsTheAbsoluteFeedUrl() throws Exception
	{
		JSONObject category = new JSONObject( "{\"option\":{\"pid\":\"7\",\"url\":\"/feeds/news.rss\"}}" );
		new HttpMultipartRequest( null, activity, new JSONObject(), new HashMap<String, String>(), null, category, true, null ).executeSend( listener );
		JSONObject sent = new JSONObject( answer.get() );
		assertEquals( "7", sent.getString( "pid" ) );
		assertEquals( "1234", sent.getString( "id" ) );
		// The relative option url must arrive made absolute against the base at localhost:8089.
		assertEquals( "http://localhost:8089/feeds/news.rss", sent.getString( "url" ) );
		assertEquals( "{}", sent.getString( "formdatas" ) );

		new HttpMultipartRequest( null, activity, new JSONObject(), null, null, new JSONObject( "{\"option\":{\"pid\":\"7\"}}" ), true, null ).executeSend( listener );
		// With no url in the option, the result must be exactly "{}", so no pid, id or formdatas
		// comes back.
		assertEquals( "{}", answer.get() );
	}
}
