// Stand-in for Google Play services' LocationClient (a device service, not rebuilt here): it
// connects at once and gives the last known fix from Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationClient
{
	public interface ConnectionCallbacks
	{
		void onConnected( Bundle connectionHint );
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;

	public LocationClient( Context context, ConnectionCallbacks callbacks )
	{
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect()
	{
		// Calls back inside connect with a null hint, whereas Play services connect later and call
		// back after connect returns.
		callbacks.onConnected( null );
	}

	/** The newest fix that any provider of the device last had, or null. */
	public Location getLastLocation()
	{
		LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		Location last = null;
		for( String provider : manager.getProviders( false ) )
		{
			Location location = manager.getLastKnownLocation( provider );
			if( location != null && ( last == null || location.getTime() > last.getTime() ) )
				last = location;
		}
		return last;
	}
}
