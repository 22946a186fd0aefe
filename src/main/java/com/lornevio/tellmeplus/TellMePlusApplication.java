/*
 * Application subclass that, in onCreate, stores its context, itself and its package name in
 * static fields and starts an analytics tracker session that dispatches every 20 seconds. Static
 * helpers give the rest of the app these values. The tracking helpers do nothing until onCreate
 * has set the tracker.
 */
package com.lornevio.tellmeplus;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class TellMePlusApplication extends Application {

	private static String sPackageName = null;

	/**
	 * Null until onCreate runs; getAppContext returns this field.
	 */
	private static Context sContext = null;

	private static TellMePlusApplication sInstance = null;
	
	private static GoogleAnalyticsTracker sTracker = null;

	@Override	
	public void onCreate(){
	    super.onCreate();

	    sContext = getApplicationContext();

	    // Initialize the singleton
	    sInstance = this;
	    
	    sTracker = GoogleAnalyticsTracker.getInstance();

	    // Start the tracker, dispatching every 20 seconds
	    sTracker.startNewSession("UA-00000000-0", 20, this);
	    
	    sPackageName = sContext.getPackageName();

	}
	
	public static TellMePlusApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("onConfigurationChanged", "onConfigurationChanged " + newConfig);
	}

	public static Context getAppContext() {
		return sContext;
	}
	
	/**
	 * A no-op while the tracker is null, so callers need no check of their own.
	 */
	public static void trackPageView(String pageName) {
		if(sTracker != null) {
			sTracker.trackPageView(pageName);
		}
	}
	
	public static void trackEvent(String category, String action, String label, int value) {
		if(sTracker != null) {
			sTracker.trackEvent(category, action, label, value);
		}
	}
	
	/**
	 * The trailing underscore is needed because Java does not allow a static method to share the
	 * signature of the inherited instance method getPackageName().
	 */
	public static String getPackageName_() {
		return sPackageName;
	}
}
