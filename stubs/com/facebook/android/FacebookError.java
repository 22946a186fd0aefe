// Stand-in for the old Facebook Android SDK's com.facebook.android.FacebookError, written for
// this project: an error answered by the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
