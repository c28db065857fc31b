package com.telvoto.usanewspapers;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio62679 radio;

	UnableToGetTrackInfoRunnable(final Radio62679 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		// ASK_INFO is closed and a toast is shown; no info dialog opens.
		this.radio.removeDialog(Radio62679.ASK_INFO);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
