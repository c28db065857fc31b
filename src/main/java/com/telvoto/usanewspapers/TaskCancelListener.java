/*
 * When its dialog is cancelled, stops radio's info load with cancel(true), which may interrupt its
 * thread, then runs prepareTrackInfo and clearTrackInfo and removes ASK_INFO.
 */
package com.telvoto.usanewspapers;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener
{
	final Radio62679 radio;

	TaskCancelListener(final Radio62679 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// With infoLoadTask null nothing is cleared and ASK_INFO stays.
		if (this.radio.infoLoadTask != null)
		{
			this.radio.infoLoadTask.cancel(true);
			Radio62679.prepareTrackInfo(this.radio);
			Radio62679.clearTrackInfo(this.radio);
			this.radio.removeDialog(Radio62679.ASK_INFO);
		}
	}
}
