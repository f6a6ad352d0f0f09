package com.seldelia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.seldelia.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AppsBuilderApplication facade maintains the singleton states across 
 * different activities of the App
 * 
 * <ul>
 *  <li>{@link #init}</li>
 *  <li>{@link #checkForIntegrity}</li>
 *  <li>{@link #logout}</li>
 *  <li>{@link #facebookLoginClicked}</li>
 *  <li>{@link #onClickLogout}</li>
 *  <li>{@link #beacons}</li>
 *  <li>{@link #checkAuthApp}</li>
 *  <li>{@link #mailingList}</li>
 *  <li>{@link #promoPopup}</li>
 * </ul>
 *
 */

public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	
	// used for getting the App user location
	public static LocationClient mLocationClient;
	
	/** 
	 * The App mode identifier<br>
	 * <code>DEMO</code>, <code>RELEASE</code>, <code>PUSH</code>
	 */
	public enum ABMode {
		/**
		 * PUSH is chosen when the app is launched from a push notification intent.
		 */
		DEMO, RELEASE, PUSH
	};
	/**
	 * The Application basic return element
	 * <br><code>SUCCESS</code> means that the requested task succeded
	 */
	public enum ABResult
	{
		SUCCESS,
		FAILED
	};
	/** 
	 * A constant value that identifies audio notifications
	 */
	public static final int AB_NOTIFICATION_AUDIO = 0x00;
	/** 
	 * A constant value that identifies push notifications
	 */
	public static final int AB_NOTIFICATION_PUSH = 0x01;
	/** 
	 * A constant value that identifies the services needed for beacons 
	 */
	public static final String AB_BEACONS_SERVICES = "com.seldelia.intent.action.beacons_services";
	/** 
	 * A constant value that identifies the services needed for the App
	 */
	public static final String AB_SERVICES = "com.seldelia.intent.action.services";
	/** 
	 * A constant value that identifies the services needed for the App server
	 */
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	/** 
	 * A constant value that identifies the App broadcast action.
	 */
	public static final String AB_BROADCAST = "com.seldelia.intent.action.broadcast";
	/**
	 *  The shared preferences for the App  
	 */
	public static final String AB_SHARED_PREFERENCES = "com.seldelia.AB_SHARED_PREFERENCES";
	/** 
	 * The constant value for the Logout menu button.
	 */
	public static final int MENU_LOGOUT = 16777201;
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;
	private static final String TAG = "AppsBuilderApplication";
	private static int APP_ID;
	private static JSONObject jsonApp;
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;
	private static WebView advWebView;
	private static RequestQueue requestImgQueue;
	private boolean demo;
	private boolean gpsEnabled;
	private boolean noLandscape;
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;
	private boolean isLayoutFixedMenu;
	private boolean buttonMenuLogout;
	private String server;
	private JSONObject feeds;
	
	// Facebook variables 
	private Activity activity;
	private MediaPlayer player;
	// The interface to callback the user listener for facebook authenticate
	private OnABAuthListener authCallback;
	public boolean facebookSessionStarted = false;
	private boolean buttonMenuLogoutHome;
	
	/**
	 * Use this public function to inizialize the App base 
	 * values depending on the kind of release chosen from the Builder.
	 * 
	 * @param activity 	The application main activity
	 * @param listener 	The OnABModeListener that defines the callback to be invoked 
	 * 					to notify the app of the mode that has been selected
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener listener)
	{
		// A launch from a push notification skips every default below, so demo flag, server and
		// APP_ID are left as they were.
		String push = activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
		if(push != null)
			listener.callback(ABMode.PUSH);
		else {
			// default settings
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setButtonLogout(false,false);
			setNoLandscape(false);
			setAppDemo(getString(R.string.demo)
					.equals("1"));
			setServer(activity,null);
			setGpsEnabled(getString(R.string.gps)
					.equals("1"));
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity,this);
			Utilities.registerDevice(activity);
			if(isDemoApp())
			{
				listener.callback(ABMode.DEMO);
			}else
			{
				// set the APP_ID retrieved from the build
				setAppId(activity,Integer.parseInt(getString(R.string.app_id)));
				listener.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * This method checks whether the app has beacons
	 * 
	 * @param activity  The main activity
	 * @return          true if the app has beacons
	 */
	public static boolean hasBeacons(Activity activity)
	{
		boolean beacons = false;
		// The app counts as having beacons only when "beacons" holds a non-empty array.
		if(getJsonApp(activity).has("beacons"))
		{
			JSONArray b = getJsonApp(activity).optJSONArray("beacons");
			if(b.length() > 0)
				beacons = true;
		}
		
		return beacons;
	}

    public MessageBar getAbMessageBar(Activity activity, boolean wontHide) {
        MessageBar abMessageBar = new MessageBar(activity, wontHide);
        return abMessageBar;
    }
	
	/**
	 *  Returns the location client of the apps user, initializing the location
	 *  retrieval if not done yet.
	 *  
	 *  @param context   The current running context
	 *  @return mLocationClient
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context)
	{
		// Location retrieval is started only when no client exists yet. The method returns
		// whatever mLocationClient holds afterwards.
		if(mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	
	/**
	 * Selects the current AppsBuilderApplication running mode to be DEMO mode or not
	 * 
	 * @param demo
	 * 		   If true will set the apps demo mode
	 */
	private void setAppDemo(boolean demo) {
		this.demo = demo;
	}
	
	/**
	 * @return true if the application runs in demo mode
	 * 
	 */
	public boolean isDemoApp() {
		return demo;
	}
	

	public static RequestQueue getRequestImgQueue(Activity activity)
	{
		if(requestImgQueue == null)
		{
			// The queue is built once, on the first request, and then shared by every caller. The
			// activity passed on later calls is ignored. Its disk cache lies in the app's cache
			// folder, under the path_cache format filled with the app_id resource, plus "/images".
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), 
										String.valueOf(activity.getString(R.string.app_id))) + "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		return requestImgQueue;
	}
	
	public static void addImageRequest(Activity activity, ImageRequest imageRequest)
	{
		getRequestImgQueue(activity).add(imageRequest);
	}
	
	public static ImageLoader getImageLoader(Activity activity)
	{
	        if(mImageLoader == null)
	        {
	        		// The cache size is 4 * 1024 * 1024 = 4194304. Loader and cache are created
	        		// together once and shared.
	        		mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
	        		mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
	        }
	        return mImageLoader;
	}
	
	public boolean noLandscape()
	{
		return noLandscape;
	}
	
	/**
	 * Used by AppsBuilderApplication.init in order to manage apps that do not need
	 * to be viewed in landscape mode.
	 * 
	 * @param landscape  True when the apps layout must not be viewed in landscape mode.
	 */
	public void setNoLandscape(boolean landscape)
	{
		this.noLandscape = landscape;
	}
	
	/**
	 * Initializes the var gpsEnabled. Used by the init function to allow use of gps (geolocation) services.
	 *  
	 * @param newGpsEnabled  True if gps is set to be used.
	 * 
	 */
	private void setGpsEnabled(Boolean newGpsEnabled) {
		this.gpsEnabled = newGpsEnabled;
	}
	
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}
	
	/**
	 * Initializes the var buttonMenuLogout
	 *  
	 * @param newButtonMenuLogout  True if to show the logout button in the menu header
	 * @param buttonMenuLogoutHome True if the logout button is shown in the home
	 */
	public void setButtonLogout(boolean newButtonMenuLogout, boolean buttonMenuLogoutHome) {
		this.buttonMenuLogout = newButtonMenuLogout;
		this.buttonMenuLogoutHome = buttonMenuLogoutHome;
	}
	
	public boolean getButtonLogoutEnabled() {
		return buttonMenuLogout;
	}
	
	public boolean isButtonMenuLogoutHome() {
		return buttonMenuLogoutHome;
	}
	
	/**
	 * Returns whether the apps UI has a Tab layout
	 * @return true if the layout is set to tab
	 */
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	/**
	 * Sets the corresponding boolean variable for the fixed menu layout
	 * @param newLayoutFixedMenu The new variable value
	 * 
	 */
	public void setAppLayoutFixedMenu(Boolean newLayoutFixedMenu) {
		this.isLayoutFixedMenu = newLayoutFixedMenu;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	/**
	 * Sets the corresponding boolean variable for the tab layout
	 * @param newLayoutTab The new variable value
	 * 
	 */
	
	public void setAppLayoutTab(Boolean newLayoutTab) {
		this.isLayoutTab = newLayoutTab;
	}
	
	/**
	 * @return the boolean value associated to the layout applied to the app
	 */
	
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	/**
	 * Sets the corresponding boolean variable that switches between the tab-slide or not
	 * @param newLayoutTabSlide The new variable value
	 * 
	 */
	
	public void setAppLayoutTabSlide(Boolean newLayoutTabSlide) {
		this.isLayoutTabSlide = newLayoutTabSlide;
	}
	

	/**
	 * Set in preferences the timeout when an event authenticate  
	 *
	 * @param context The Application Context
	 */
	public void setTimeoutAuthentication(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		SharedPreferences.Editor editor = settings.edit();
		// This stores the moment of authentication in milliseconds, not a duration.
		// getTimeoutAuthentication returns -1 until it has been set once.
		editor.putLong("auth_timeout", (new Date()).getTime()).commit();
	}
	
	/**
	 * Get from preferences the timeout when an event authenticate  
	 *
	 * @param context The Application Context
	 */
	public long getTimeoutAuthentication(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		return settings.getLong("auth_timeout", -1);
	}
	
	/**
	 * Finds out if the current session is the First Execution of the App.
	 * If it is retrun true.
	 * 
	 * @param context The current running context
	 * @return true	 if this is the first execution of the App.
	 * 
	 */
	public boolean isFirstStart(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		// The first call returns true and clears the flag, so any later call, even in the same
		// run, returns false.
		Boolean first_start = settings.getBoolean("first_start", true);
		if(first_start)
		{
			settings.edit().putBoolean("first_start", false).commit();
		}
		return first_start;
	}
	
	public static void setAppsBuilderId(Context context, String AppsBuilderId)
	{
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		settings.edit().putString("appsbuilderid", AppsBuilderId).commit();
	}
	
	public static String getAppsBuilderId(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		return settings.getString("appsbuilderid", "");
	}
	
	/**
	 * Initializes the class variable APP_ID.
	 * 
	 * @param appId The app id
	 * 
	 */
	public void setAppId(Activity activity, int appId) {
		// APP_ID is static and shared by all callers. The activity parameter is not used.
		APP_ID = appId;
	}
	
	public void setServer(Activity activity, String server)
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		// use the given server if any
		if(server != null && !TextUtils.isEmpty(server))
		{
			this.server = server;
		}
		else
		{
			// set the server from the baseurl resource
			this.server = activity.getString(R.string.baseurl);
		}
		settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	public String getServer()
	{
		SharedPreferences settings;
		// In release mode the baseurl resource is always returned, whatever setServer stored. In
		// demo mode the field is used, falling back to preferences and then to the resource.
		if(!isDemoApp())
		{
			server = getString(R.string.baseurl);
		}
		else
			if(server == null){
				settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
				server = settings.getString("server", getString(R.string.baseurl));
			}
		return server;
	}
	
	/**
	 * @return int containing the current app id
	 */
	
	public static int getAppId() {
		return APP_ID;
	}
	
	/**
	 * Stores the feed in the preferences under a time-based key.
	 * 
	 * @param feedData The JSON to store
	 * @return the key under which the feed is stored
	 */
	
	public String setNextFeed(Activity activity, JSONObject feedData) {
		// The key is the current time in milliseconds. Two feeds stored within the same
		// millisecond share a key, and the second overwrites the first. The tag is returned even
		// when storing failed.
		String feedTag = String.valueOf(System.currentTimeMillis());
		
		try {
			SharedPreferences s = activity.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
			SharedPreferences.Editor e = s.edit();
			e.putString(feedTag, feedData.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return feedTag;
	}
	
	/**
	 * Reads and removes the feed stored under the given tag.
	 * 
	 * @param feedTag The tag for the retrieving feeds
	 * @return The JSONObject that is recreated from the retrieved string
	 */
	
	public JSONObject getFeed(Activity activity, String feedTag) {
		String sFeeds;
		SharedPreferences sPrefs = activity.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		// Reading consumes the entry, so a tag can be read only once. On a missing tag or a parse
		// failure, null is returned.
		sFeeds = sPrefs.getString(feedTag, "");
		sPrefs.edit().remove(feedTag).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			feeds = null;
		}
		return feeds;
	}
	
	/**
	 * Stores the JSONObject-based configuration of the current app in the agreed shared preferences.
	 * It also sets it into the corresponding jsonApp class variable.
	 * 
	 * @param infos The JSONObject-based configuration of the current app
	 * 
	 */
	public void setJsonApp(JSONObject infos) {
		// The static cache is updated before the preference is written, so readers in this process
		// see the new value even if the write fails.
		jsonApp = infos;
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", infos.toString()).commit();
	}
	
	/**
	 * Returns the JSON based configuration of the current app.
	 * If the jsonApp class var is null, it will pull it from the preferences.
	 * 
	 * @return The JSON based configuration of the current app
	 * 
	 */
	public static JSONObject getJsonApp(Context context) {
		if(jsonApp == null)
		{
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
			String sInfos = settings.getString("json", "");
			try {
				// When the stored text cannot be parsed, the exception is printed and jsonApp
				// stays null, so callers may receive null. The next call tries to parse again.
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonApp;
	}
	
	/**
	 * This method will set the facebook preferences.
	 *  
	 * @param authentication	true if the facebook session is authenticated, false elsewhere
	 */
	public void setFacebookPreferences(boolean authentication)
	{
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	/**
	 * This method will return {@code true} if the facebook session is stored into the preferences,
	 * otherwise {@code false}.
	 * 
	 * @return  {@code true} if the facebook session is authenticated - {@code false} elsewhere
	 */
	public boolean getFacebookAuthenticate()
	{
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		return settings.getBoolean("facebookAuth", false);
	}
	
	public WebView getAdvWebView()
	{
		return advWebView;
	}
	
	public void setAdvWebView(WebView view)
	{
		advWebView = view;
	}
	
	/**
	 * Set in saved preferences if mailing list was registered
	 * 
	 * @param onOff	true if the mailing list was registered
	 */
	public void setMailingListRegistered(boolean onOff)
	{
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		settings.edit().putBoolean("mailing_list", onOff).commit();
	}
	
	/**
	 * Returns whether the user has already registered in the mailing list
	 * 
	 * @return {@code true} if the mailing list was registered
	 */
	public boolean getMailingListRegistered()
	{
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * 
	 * @return {@link MediaPlayer}
	 */
	public MediaPlayer getMediaPlayer()
	{
		// A single player is created lazily and reused by every caller.
		if (player == null)
			player = new MediaPlayer();
		return player;
	}
	
	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData result);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue result);
	}
	
	/**
	 * The interface AppsBuilderApplication.onABAuthListener defines the callback to be invoked 
	 * to notify the app of the authentication result
	 * 
	 *
	 */
	public interface OnABAuthListener
	{
		/**
	     * Called when the authentication fails or succeeds.
	     * 
	     * @param res The AppsBuilderApplication authentication result
	     */
	      void onAuthListener(ABResult res);
	}
	
	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject result);
	}
	
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.seldelia.PUSH_INTENT";
	
	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	
	/**
	 * The OnJobCompleteListener interface defines the callback to be invoked 
	 * to notify the app that a job is complete
	 * 
	 *
	 */
	public interface OnJobCompleteListener {
		public void callback(AppsBuilderApplication.ABResult result);
	}
	
	public interface OnSuccessListener {
		public void callback(boolean result);
	}
	
    /**
     * _result holds the downloaded text, which promoPopup parses as JSON. _args carries the
     * request's extra values.
     */
    static final class DownloadData {
        public String _result;
        public Bundle _args;
    }
    
    /**
	 * Checks whether the received JSON object
	 * has the correct fields to initialize the App.
	 * 
	 * @param activity		The main activity
	 * @param appJson		The JSONObject for the App
	 * 
	 * @return {@code ABResult.SUCCESS} if the received JSON object has the correct fields to
	 * 			initialize the App
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject appJson)
	{
		if(appJson != null && appJson.has("categories"))
		{
			JSONArray tmpJsonArray = appJson.optJSONArray("categories");
			if(tmpJsonArray.length() > 0)
				return ABResult.SUCCESS;
		}
		return ABResult.FAILED;
	}
	
	/**
	 * It asks the Utility class to perform the logout
	 * 
	 * @param activity		The main activity
	 * @param listener		The callback to be invoked when the logout will be performed
	 */
	public void logout(Activity activity, OnAsyncDownloadCompleteListener	listener)
	{
		Utilities.logout(activity, listener);
	}
	
	/**
	 * It checks whether the event in the current category need to be authenticated, 
	 * if the correct field is set on the JSON.
	 * 
	 * @param activity		The main activity
	 * @param categoryJson	The JSONObject for the current category
	 * @param listener		The callback to be invoked after the authentication will be performed
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject categoryJson, final OnABAuthListener listener, final boolean isHome) {
		JSONObject auth = null;
		boolean enable = false;
		try {
			// A "pageoption" value that is not an object makes optJSONObject return null. The
			// caught NullPointerException then leaves auth null, which counts as no authentication
			// required.
			if (categoryJson != null && categoryJson.has("pageoption"))
				auth = categoryJson.optJSONObject("pageoption").optJSONObject("auth");
		
			if(auth != null)
				enable = auth.optBoolean("enable", true);
		}catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		
		// With no auth required, the listener runs synchronously on the calling thread. Otherwise
		// the check is handed to the UI thread and the listener is invoked later by Utilities.
		if (auth == null || enable == false)
			listener.onAuthListener(ABResult.SUCCESS);
		else
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
	}
	
	public static void prepareRunnableMainThread(Activity activity, Runnable runnable)
	{
		// runOnUiThread runs the task at once when already on the UI thread, and posts it
		// otherwise.
		activity.runOnUiThread(runnable);
	}
	
	/**
	 * It checks whether the event in the current section is set to use the mailing list.
	 * The user will be shown a window to allow the registration to the mailing list
	 * 
	 * @param activity		The main activity
	 * @param callback		The callback to be invoked when the job is complete
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback)
	{
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		// The dialog appears only when the list is enabled and the user has neither registered nor
		// declined. Otherwise the callback fires at once, on the caller's thread.
		if(mailingList.optBoolean("enable", false) && !getMailingListRegistered())
		{
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			
			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					
					boolean cancel = false;
					EditText emailView = (EditText) activity.findViewById(R.id.username);
			    	String emailSet = emailView.getText().toString();
			    	// Check for a valid email address.
			        if (TextUtils.isEmpty(emailSet) || !emailSet.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]+")) {
			            cancel = true;
			        }
							
					MessageBar mMessageBar = getAbMessageBar(activity,false);
					if(cancel)
					{
						mMessageBar.show("Please insert a valid email.",
										"RETRY", 
										-1, new MessageBar.OnMessageClickListener() {
											  
											  @Override
											  public void onMessageClick() {
												  // Only the message bar is dismissed here. The job
												  // callback is not invoked, so the flow waits for a
												  // valid address or a decline.
												  return;
											  }
							});
					}
					else
					{
						// The flag is set before the registration request is sent, and the
						// request's result is not read. The prompt is not offered again whatever
						// the server answers.
						setMailingListRegistered(true);
						//show thanks message
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String,String> data = new HashMap<String,String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						mMessageBar.show(mailingListMessageThanks, 
										 "OK", 
										 -1, new MessageBar.OnMessageClickListener() {
												  
												  @Override
												  public void onMessageClick() {
													  callback.callback(ABResult.SUCCESS);
												  }
									});
					}
				}
			};
			
			final Runnable noClick = new Runnable() {
				public void run() {
					// Declining also marks the list as registered, so the user is asked only once.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					// set current window style across different android versions
					Utilities.prepareDialogStyle(activity,view);
					
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.username);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick,false);
				}
			});
		}
		else{
			callback.callback(ABResult.SUCCESS);
			}
	}
	
	/**
	 * It checks whether the event has a popup promo.
	 * If so this will be show to the user
	 * 
	 * @param activity		The main activity
	 * @param listener		The callback to be invoked when the dialog will be presented 
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener)
	{
		Utilities.hideSoftwareKeyboard(activity);
		
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// APP_ID is set by init only in release mode; until then getAppId returns the int default
		// 0.
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());
		
		Utilities.getRemoteFile(
				activity,
				url,
				null,
				new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(
							final DownloadData 	response) {
						try {
							JSONObject jPromo = new JSONObject(response._result);
							
							final String content = jPromo.optString("message");
							
							// An empty or missing "message" means there is no promo. The listener
							// is told SUCCESS and nothing is shown.
							if(TextUtils.isEmpty(content))
							{
								listener.callback(ABResult.SUCCESS);
								return;
							}
							final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
							// Posting to the content view runs the inflation on the UI thread,
							// whatever thread delivered the download.
							container.post(new Runnable() {
								@Override
						        public void run()
						        {
						        	AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
						        	// Inflate the promo popup over the content view
									LayoutInflater li = activity.getLayoutInflater();
									// Inflating with the container as root attaches the popup to
									// the content view. Each call adds another copy.
									View mView = li.inflate(R.layout.promopopup, container);
									final View mContainer = mView.findViewById(R.id.promopopupContainer);
									
									mContainer.setVisibility(View.VISIBLE);
									final WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
									final TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
									mButton.setText("OK");
									mButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The popup is hidden, not removed, and stays in the
											// view tree.
											mContainer.setVisibility(View.INVISIBLE);
											listener.callback(ABResult.SUCCESS);
										}
									});
									mWebView.loadDataWithBaseURL(app.getServer(), content, 
											"text/html", "utf-8", null);
						        }
						    });
							
							
							
						} catch (Exception e) {
							e.printStackTrace();
							listener.callback(ABResult.SUCCESS);
						}
					}
				}, false);
	}
	
	/**
	 * Used during navigation in the apps subcategories to add the
	 * subcategories to those already retrieved
	 * 
	 * @param positions		The position of the category on the list
	 * @param json			The JSONArray to be added to the main one
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> positions, JSONArray json)
	{
		if (positions == null || positions.size() == 0)
			return;
		
		try {
			JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
			// Walks the path: every index but the last picks a category's "child" array, and the
			// last index names the category whose "child" is replaced. For positions [2,0] this
			// sets categories[2].child[0].child to json. Only the in-memory jsonApp changes; the
			// copy saved in preferences is not rewritten.
			for (int i = 0; i < positions.size() - 1; i++) {
				categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
			}
			categories.getJSONObject(positions.get(positions.size() - 1)).put("child", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Used during navigation in the apps subcategories to add get the correct
	 * JSONObject corresponding to sub position into the jsonApp JSONArray
	 * already retrieved.
	 * 
	 * @param positions		The path to the JSONObject that represent the current category
	 * @return the JSONObject at position
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions)
	{
		JSONObject category = AppsBuilderApplication.getJsonApp(activity);
		// A null or empty path returns the whole app JSON, not a category. Otherwise [1,3] returns
		// categories[1].child[3]. A bad index or a missing "child" array yields null.
		if (positions != null && positions.size() != 0){
			try {
				JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
				for (int i = 0; i < positions.size() - 1; i++)
					categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
				category = categories.getJSONObject(positions.get(positions.size() - 1));
			} catch (NullPointerException e) {
				e.printStackTrace();
				category = null;
			} catch (JSONException e) {
				e.printStackTrace();
				category = null;
			}
		}
		
		return category;
	}
	
	/**
	 * FACEBOOK FUNCTIONS
	 * 
	 */
	
	/**
	 * It start the Facebook login form.
	 * 
	 * @param activity				The main activity
	 * @param facebookAppId			The Facebook application id
	 * @param savedInstanceState	The values retrieved from the previous instance to be restored 
	 * @param callback				The callback to be invoked after the login is performed
	 */
	public void facebookLoginClicked(final Activity activity, final String facebookAppId, final Bundle savedInstanceState, OnABAuthListener callback)
	{
		this.activity = activity;
		Session 				session = null;
		authCallback = callback;
		
		// restore the saved session if already logged-on in the past
		if(session == null && savedInstanceState != null) { session = Session.restoreSession(activity,null,this,savedInstanceState); }
		if(session == null) { session = new Session.Builder(activity).setApplicationId(facebookAppId).build(); }
		Session.setActiveSession(session);
		
		// initializes the session with the call-back registered
		if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) { 
			session.openForRead(new Session.OpenRequest(activity).setCallback(this)); 
		}
		
		// opens the Facebook activity for the login session
		if(session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED))
		{
			// check the connection existence
			if(Utilities.isNetworkAvailable(activity))
			{
				// A session that is neither open nor closed is opened directly. A closed one is
				// replaced through openActiveSession with the login UI allowed.
				if(!session.isOpened() && !session.isClosed()) { 
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this)); 
				}else
				{
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			}else
				// inform the user for not having a connection
				((AppsBuilderApplication)activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
		}
	}
	
	/**
	 * It manages to load the current session by registering a callback function.
	 * 
	 * @param session		The session for facebook along the application run
	 * @param state			The state of the session token copy
	 * @param exception		Any exception that may occur during the process
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every state change ends up here, failures included. The exception is not inspected.
		facebookView(session);
	}
	
	/**
	 * It check if the session has successfully completed and the authentication procedure activates the 
	 * registration of the user into the server.
	 * 
	 * @param session		The session for facebook along the application run
	 */
	private void facebookView(final Session session) {
		// manage already completed login
		if(session.isOpened()) {
			setFacebookPreferences(true);
			// The server registration runs on a separate thread to keep network work off the
			// caller. Its result is ignored.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String,String> data = new HashMap<String,String>();
					String url = app.getServer() + 
							getString(R.string.facebook_register);
					data.put("access_token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, null, false);
				}
			});
			t.start();
			// SUCCESS is reported straight away, without waiting for the registration request. The
			// listener and activity used are those of the latest facebookLoginClicked call.
			authCallback.onAuthListener(ABResult.SUCCESS);
		}
		else {
			if(facebookSessionStarted && session.isClosed())
			{
			}
		}
	}
	
	/**
	 * Closes the active Facebook session and clears its token information.
	 * 
	 * @param activity The current activity
	 */
		public void onClickLogout(Activity activity) {
			AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		    Session session = Session.getActiveSession();
		    if (!session.isClosed()) {
		        session.closeAndClearTokenInformation();
		        app.setFacebookPreferences(false);
		    }
		}
		
		/**
		 * Stores the beacons of the app in the database and verifies the bluetooth state
		 * 
		 * @param activity	The current activity
		 * @param callback	The callback to be invoked when the job is complete
		 */
		
		public void beacons(final Activity activity, final OnJobCompleteListener callback)
	    {
	    	if(!hasBeacons(activity))
	    	{
	    		callback.callback(ABResult.SUCCESS);
	    	}
	    	else
			{
				//Gets the beacons from the download JSONObject - and updates beacons stored in the database
	    		
				JSONObject json = getJsonApp(getApplicationContext());
				JSONArray ibeacons = json.optJSONArray("beacons");
				if(ibeacons == null || ibeacons.length() <= 0)
					return;
					
				List<Integer> ids = new ArrayList<Integer>();
				
				DBAdapter dbHelper = new DBAdapter(this);
				dbHelper.open();
				// Every stored beacon is disabled before the sync. Beacons missing from the
				// downloaded list stay in the database but disabled, while listed ones get their
				// "enabled" flag from the JSON.
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
	
				for(int x = 0; x < ibeacons.length(); x++)
				{
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// A beacon without an "id" reads as 0 through optInt, so such entries all
					// share id 0. The first one is added and later ones update that same row.
					if(ids.contains(ibeacon.optInt("id")))
						
						dbHelper.updateBeacon(
								ibeacon.optInt("id"), 
								ibeacon.optBoolean("enabled"), 
								ibeacon.optString("uuid"), 
								ibeacon.optInt("major"), 
								ibeacon.optInt("minor"), 
								ibeacon.optDouble("longitude"), 
								ibeacon.optDouble("latitude"), 
								ibeacon.optString("action"),
								ibeacon.optInt("timeout"));
					else
						dbHelper.addBeacon(
								ibeacon.optInt("id"), 
								ibeacon.optBoolean("enabled"), 
								ibeacon.optString("uuid"), 
								ibeacon.optInt("major"), 
								ibeacon.optInt("minor"), 
								ibeacon.optDouble("longitude"), 
								ibeacon.optDouble("latitude"), 
								ibeacon.optString("action"),
								ibeacon.optInt("timeout"));
				}
				dbHelper.close();
				
				// The job callback fires only after the Bluetooth check and always reports
				// SUCCESS, whatever the check returns.
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
				
				@Override
				public void callback(boolean result) {
					callback.callback(ABResult.SUCCESS);
				}
			});
		}
	}
}
