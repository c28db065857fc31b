/*
 * Resets radio.showingTrackInfo to false on any button press in its dialog; which button was
 * pressed is ignored.
 */
package com.telvoto.usanewspapers;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener
{
	final Radio62679 radio;

	DialogClickListener(final Radio62679 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onClick(DialogInterface dialog, int button)
	{
		this.radio.showingTrackInfo = false;
	}
}
