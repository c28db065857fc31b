/*
 * Static hooks for screen views and events that only write one line each to the log under the tag
 * Analytics; they keep no state between calls, so they can be called in any order.
 */
package com.telvoto.usanewspapers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each call is written to the log
 * and nothing is sent anywhere.
 */
final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	static void trackScreen(Activity activity, String screen) {
		Log.i(TAG, "start " + screen + " " + activity.getClass().getSimpleName());
	}

	/**
	 * Matches its trackScreen line in the log by the activity's class name.
	 */
	static void end(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}

	static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}

	/**
	 * Differs from trackEvent only in the log prefix.
	 */
	static void logEvent(String category, String action, String label) {
		Log.i(TAG, "log " + category + "/" + action + "/" + label);
	}
}
