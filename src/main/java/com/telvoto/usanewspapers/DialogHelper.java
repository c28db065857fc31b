package com.telvoto.usanewspapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Dialog id 0 of every screen: the no-network dialog.
 */
final class DialogHelper {

	private DialogHelper() {
	}

	static Dialog createDialog(Activity activity) {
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
}
