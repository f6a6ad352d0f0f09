/*
 * Connects a Google Play services location client for the App, but only when its GPS setting is
 * on. The client is kept in the static AppsBuilderApplication.mLocationClient so that other code
 * can read the location later.
 */
package com.seldelia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.LocationClient;

/**
 * Starts the retrieval of the App user location
 */
public class AppsBuilderExtra
{
	private static final String TAG = "AppsBuilderExtra";

	/**
	 * Starts the location retrieval when the app has gps enabled
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app)
	{
		// When GPS is off, no client is created and mLocationClient keeps whatever value it had
		// before.
		if(app.getGpsEnabled())
			setUserLocationRetrieve(activity);
	}

	/**
	 * Connects a location client and keeps it in AppsBuilderApplication.mLocationClient
	 */
	public void setUserLocationRetrieve(Context context)
	{
		// The client is built on the application context rather than the activity, so the static
		// field does not keep that activity reachable.
		AppsBuilderApplication.mLocationClient = new LocationClient(context.getApplicationContext(), new LocationClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				Log.i(TAG, "location client connected");
			}
		});
		// connect returns at once; onConnected only logs once the connection is up.
		AppsBuilderApplication.mLocationClient.connect();
	}
}
