/*
 * Static helpers that build the no-network alert and ask the user whether a page may have the
 * location, returning the answer through the WebView geolocation callback.
 */
package com.telvoto.usanewspapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

/**
 * Dialog id 0 of every screen, the no-network dialog, and the web screens' question whether a page
 * may have the location.
 */
final class DialogHelper {

	private DialogHelper() {
	}

	static Dialog createDialog(Activity activity) {
		// Builds the dialog without showing it. The OK button has a null listener, so a tap only
		// dismisses it.
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.network_dialog_title)
			.setMessage(R.string.network_dialog_message)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	// Each time it shows, the dialog can be dismissed by Back or a touch outside it.
	static void prepareDialog(Dialog dialog) {
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	}

	/** The answer holds for this one request; Back answers no. */
	static void askForLocation(Activity activity, final String origin, final GeolocationPermissions.Callback callback) {
		// One listener serves both buttons and tells them apart by which, so only the allow button
		// grants the location.
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
			}
		};
		new AlertDialog.Builder(activity)
			.setMessage(activity.getString(R.string.location_request, origin))
			.setPositiveButton(R.string.location_allow, answer)
			.setNegativeButton(R.string.location_deny, answer)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					callback.invoke(origin, false, false);
				}
			})
			.show();
	}
}
