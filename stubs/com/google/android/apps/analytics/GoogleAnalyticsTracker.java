// Stand-in for the Google Analytics SDK v1's GoogleAnalyticsTracker, written for this project:
// page views and events are kept in memory; nothing is sent.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker instance;

	public final List<String> pageViews = new ArrayList<String>();
	/** Each event as "category/action/label/value". */
	public final List<String> events = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void trackPageView(String pageUrl) {
		pageViews.add(pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		events.add(category + "/" + action + "/" + label + "/" + value);
	}
}
