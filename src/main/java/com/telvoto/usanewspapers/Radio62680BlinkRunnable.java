/*
 * Makes the elapsed time blink: each run sets currentTimeView by the shared phase and then inverts
 * the phase, skipping both when there is no view; it never reposts itself.
 */
package com.telvoto.usanewspapers;

import android.view.View;

/**
 * Flips the time view each run; showTimeNext holds the blink phase, and true means show next.
 */
final class Radio62680BlinkRunnable implements Runnable
{
	final Radio62680 radio;

	Radio62680BlinkRunnable(final Radio62680 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		if (radio.currentTimeView != null)
		{
			if (radio.showTimeNext)
			{
				radio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			radio.showTimeNext = !radio.showTimeNext;
		}
	}
}
