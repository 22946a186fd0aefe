// Stand-in for the twitter-android sample's com.codegoogle.twitterandroid.TwitterAuthListener,
// written for this project: told how a TwitterApp sign-in ended.
package com.codegoogle.twitterandroid;

public interface TwitterAuthListener {
	void onComplete(String value);

	void onError(String value);
}
