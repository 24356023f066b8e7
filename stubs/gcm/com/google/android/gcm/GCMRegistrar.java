/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * It keeps only the calls this library makes. Google's push service is the host's part: a
 * registration request is handed to the host as an intent, and the host's reply comes back to
 * GCMBaseIntentService as a REGISTRATION intent, which stores the registration id here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	static final String INTENT_TO_GCM_UNREGISTRATION = "com.google.android.c2dm.intent.UNREGISTER";
	static final String GSF_PACKAGE = "com.google.android.gsf";

	private GCMRegistrar() {
	}

	/** The stand-in host always has the push service. */
	public static void checkDevice(Context context) {
	}

	/** The stand-in host's manifest is not checked. */
	public static void checkManifest(Context context) {
	}

	/** Asks the host's push service for a registration id for these senders. */
	public static void register(Context context, String... senderIds) {
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}
		Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION).setPackage(GSF_PACKAGE);
		intent.putExtra("sender", senders.toString());
		context.startService(intent);
	}

	/** True once a registration id has come in, until unregister. */
	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	/** Tells the host's push service to drop this app, and forgets the registration id. */
	public static void unregister(Context context) {
		context.startService(new Intent(INTENT_TO_GCM_UNREGISTRATION).setPackage(GSF_PACKAGE));
		// Here the id is cleared at once. Google's version clears it only when the unregistered
		// reply arrives.
		setRegistrationId(context, "");
	}

	static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
