/*
 * Static checks that read the active network from ConnectivityManager and the cellular setting
 * from the default shared preferences. init must run before the checks. Until then context is
 * null, and every check answers false.
 */
package com.telvoto.usanewspapers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state from Android's ConnectivityManager. The checks take no context: AppInitializer
 * hands them the application's.
 */
final class ConnectivityChecks {

	/** The app's setting that lets downloads use mobile data. */
	static final String CELLULAR_ALLOWED = "cellular_downloads";

	private static Context context;

	private ConnectivityChecks() {
	}

	static void init(Context anyContext) {
		// Keeping the application context rather than the one passed in keeps a static field from
		// holding an activity.
		context = anyContext.getApplicationContext();
	}

	static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		// On a connected mobile network this gives false, while isAvailable gives true.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static boolean isCellularAllowed() {
		// The setting reads as false until it is saved.
		return context != null
			&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CELLULAR_ALLOWED, false);
	}

	private static NetworkInfo activeNetwork() {
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which both callers treat as not connected.
		return manager.getActiveNetworkInfo();
	}
}
