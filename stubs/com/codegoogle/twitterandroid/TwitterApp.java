// Stand-in for the twitter-android sample's com.codegoogle.twitterandroid.TwitterApp, written for
// this project. Nothing goes over the network: authorize signs a local stand-in account in at once
// (the token is kept in the app's preferences) and tells the listener on the UI thread;
// updateStatus records the status in postedStatuses.
package com.codegoogle.twitterandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TwitterApp {
	private static final String PREFERENCES = "twitter_stand_in";
	private static final String TOKEN = "access_token";
	private static final String USER_NAME = "localuser";

	/** Every status posted. */
	public static final List<String> postedStatuses = new ArrayList<String>();

	private final SharedPreferences preferences;
	private TwitterAuthListener listener;

	public TwitterApp(Context context, String consumerKey, String consumerSecret) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public void setListener(TwitterAuthListener listener) {
		this.listener = listener;
	}

	public boolean hasAccessToken() {
		return preferences.getString(TOKEN, null) != null;
	}

	public void resetAccessToken() {
		preferences.edit().remove(TOKEN).commit();
	}

	public void authorize() {
		preferences.edit().putString(TOKEN, "local-stand-in-token").commit();
		Runnable complete = new Runnable() {
			public void run() {
				listener.onComplete(USER_NAME);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			complete.run();
		} else {
			new Handler(Looper.getMainLooper()).post(complete);
		}
	}

	public void updateStatus(String status) throws Exception {
		postedStatuses.add(status);
	}
}
