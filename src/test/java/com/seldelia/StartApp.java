/*
 * Starts its own AppsBuilderServer on port 8089 and builds AppsBuilderMain. It runs the main
 * looper for a fixed time, prints the visible view tree, then stops the server.
 */
package com.seldelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import appsbuilder.AppsBuilderServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app as Android would, with Robolectric as its host and the stand-in
 * server of stubs/server, lets it run and prints what the screen shows (README).
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		AppsBuilderServer server = AppsBuilderServer.start( 8089, Paths.get( "stubs/server/data" ) );
		AppsBuilderMain main = Robolectric.buildActivity( AppsBuilderMain.class ).setup().get();
		// There is no condition to wait for: 150 rounds of idling and 20 ms sleeps give start-up
		// about three seconds.
		for( int i = 0; i < 150; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 20 );
		}
		System.out.println( "== the screen ==" );
		print( main.getWindow().getDecorView() );
		server.stop();
	}

	private static void print( View view )
	{
		// A hidden view returns before the recursion, so nothing inside it is printed.
		if( !view.isShown() )
			return;
		// An empty EditText shows its hint in brackets. One with text falls to the TextView
		// branch, since EditText is a TextView.
		if( view instanceof EditText && ( (EditText) view ).getText().length() == 0 )
			System.out.println( "[" + ( (EditText) view ).getHint() + "]" );
		else if( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
			System.out.println( ( (TextView) view ).getText() );
		else if( view instanceof android.webkit.WebView )
			System.out.println( shadowOf( (android.webkit.WebView) view ).getLastLoadDataWithBaseURL().data );
		if( view instanceof ViewGroup )
			for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				print( ( (ViewGroup) view ).getChildAt( i ) );
	}
}
