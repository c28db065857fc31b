/*
 * Static counters bumped from lifecycle callbacks. Each rises in one callback and falls in its
 * partner: onCreate and onDestroyed, onStart and onStop, onResume and recordPause.
 */
package com.telvoto.usanewspapers;

import android.app.Activity;

/**
 * Counts the app's activities that are created, started and resumed, and keeps the one in front.
 */
final class LifecycleTracker {

	static int created;
	static int started;
	static int resumed;
	static Activity foreground;

	private LifecycleTracker() {
	}

	static void onCreate() {
		created++;
	}

	static void onStart(Activity activity) {
		started++;
	}

	static void onResume(Activity activity) {
		resumed++;
		// Set here and cleared only by flushPending; recordPause leaves it alone.
		foreground = activity;
	}

	static void recordPause() {
		resumed--;
	}

	// The paused activity is no longer in front.
	static void flushPending() {
		foreground = null;
	}

	static void onStop() {
		started--;
	}

	static void onDestroyed() {
		created--;
	}

	static void onBackPressed(Activity activity) {
	}

	// The onStart that follows counts the start.
	static void onRestart() {
	}
}
