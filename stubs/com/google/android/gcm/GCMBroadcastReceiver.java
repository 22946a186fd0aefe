// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver, written for
// this project: the receiver the manifest names. No push message ever arrives, so it does nothing.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
	}
}
