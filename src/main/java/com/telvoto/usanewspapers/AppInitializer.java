/*
 * A single static call per screen: the connectivity checks get the activity first, then their
 * answer decides whether the dialog opens.
 */
package com.telvoto.usanewspapers;

import android.app.Activity;

/**
 * Run at the end of every screen's onCreate: hands the connectivity checks their context, and
 * shows the no-network dialog (id 0) when there is no connection.
 */
final class AppInitializer {

	private AppInitializer() {
	}

	static void init(Activity activity) {
		ConnectivityChecks.init(activity);
		if (!ConnectivityChecks.isAvailable()) {
			activity.showDialog(0);
		}
	}
}
