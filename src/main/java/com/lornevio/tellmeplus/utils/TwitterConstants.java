package com.lornevio.tellmeplus.utils;

public class TwitterConstants {
	/**
	 * Static but not final, so this can be reassigned at runtime.
	 */
	public static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY"; //change by your twitter consumer key
	public static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET"; //change by your twitter secret key
	
	public TwitterConstants() {
		super();
	}
}
