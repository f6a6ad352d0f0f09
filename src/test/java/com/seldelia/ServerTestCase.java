/*
 * Gives subclasses the running server plus two helpers. waitFor runs queued main-looper work while
 * it polls, and last searches the recorded requests.
 */
package com.seldelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appsbuilder.AppsBuilderServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/** Starts the stand-in server of stubs/server on baseurl's port around each test. */
public abstract class ServerTestCase
{
	/**
	 * Not final, because a test may replace it, and stopServer then stops the replacement.
	 */
	protected AppsBuilderServer server;

	@Before
	public void startServer() throws Exception
	{
		server = AppsBuilderServer.start( 8089, Paths.get( "stubs/server/data" ) );
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void waitFor( BooleanSupplier condition ) throws InterruptedException
	{
		// 500 rounds with 20 ms sleeps give the ten seconds, and idling before each check lets
		// posted work run first.
		for( int i = 0; i < 500; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			if( condition.getAsBoolean() )
				return;
			Thread.sleep( 20 );
		}
		throw new AssertionError( "timed out" );
	}

	/** The last request that reached path. */
	protected AppsBuilderServer.Request last( String path )
	{
		// Locked because the server thread may add requests while this walks the list by index
		// from the newest.
		synchronized( server.requests )
		{
			for( int i = server.requests.size() - 1; i >= 0; i-- )
				if( server.requests.get( i ).path.equals( path ) )
					return server.requests.get( i );
		}
		return null;
	}
}
