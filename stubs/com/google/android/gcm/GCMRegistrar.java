// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar, written for this
// project. The checks pass; register makes a registration id locally and keeps it in the app's
// preferences, where getRegistrationId finds it ("" before any registration).
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "gcm_stand_in";
	private static final String REGISTRATION_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		preferences(context).edit().putString(REGISTRATION_ID, "local-" + UUID.randomUUID()).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
