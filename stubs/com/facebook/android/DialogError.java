// Stand-in for the old Facebook Android SDK's com.facebook.android.DialogError, written for this
// project: a failure of a Facebook dialog.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
