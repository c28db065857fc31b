/*
 * Resets radio.showingTrackInfo to false whenever the dialog it is attached to is cancelled, for
 * example by the back key.
 */
package com.telvoto.usanewspapers;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final Radio62679 radio;

	DialogCancelListener(final Radio62679 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		this.radio.showingTrackInfo = false;
	}
}
