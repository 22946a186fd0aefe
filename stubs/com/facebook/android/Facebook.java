// Stand-in for the old Facebook Android SDK's com.facebook.android.Facebook, written for this
// project. Nothing goes over the network: authorize signs a local stand-in account in at once,
// and a dialog (e.g. "stream.publish") is recorded in publishedDialogs and reported done. The
// listener is called on the UI thread, as the SDK's dialogs do.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Facebook {
	static final String ACCESS_TOKEN = "local-stand-in-token";

	/** Every dialog opened, as (action, parameters). */
	public static final List<Object[]> publishedDialogs = new ArrayList<Object[]>();

	private final String appId;
	private String accessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		accessToken = ACCESS_TOKEN;
		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		onUiThread(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		publishedDialogs.add(new Object[] { action, parameters });
		final Bundle values = new Bundle();
		values.putString("post_id", appId + "_" + publishedDialogs.size());
		onUiThread(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** Runs at once on the UI thread, or is posted to it from another thread. */
	static void onUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
