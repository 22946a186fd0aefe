// Stand-in for the old Facebook Android SDK's com.facebook.android.AsyncFacebookRunner, written
// for this project. Nothing goes over the network: the "me" request answers the local stand-in
// account as JSON. As in the SDK, the request runs on its own thread and the listener is called
// there.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private static final String ME = "{\"id\":\"100000000000001\",\"name\":\"Local User\","
			+ "\"first_name\":\"Local\",\"last_name\":\"User\",\"username\":\"local.user\","
			+ "\"email\":\"local.user@example.com\"}";

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			public void run() {
				if ("me".equals(graphPath)) {
					listener.onComplete(ME, null);
				} else {
					listener.onFacebookError(new FacebookError("unknown path " + graphPath), null);
				}
			}
		}.start();
	}
}
