/*
 * Each run shows or hides currentTimeText according to showTimeNext and then flips it, so runs
 * repeated by the ticker make the time blink. With a null view nothing changes, including the
 * phase.
 */
package com.telvoto.usanewspapers;

import android.view.View;

/**
 * Flips the elapsed-time text each run; showTimeNext holds the blink phase, and true means show next.
 */
final class Radio62679BlinkRunnable implements Runnable
{
	final Radio62679 radio;

	Radio62679BlinkRunnable(final Radio62679 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		if (radio.currentTimeText != null)
		{
			if (radio.showTimeNext)
			{
				radio.currentTimeText.setVisibility(View.VISIBLE);
			}
			else
			{
				radio.currentTimeText.setVisibility(View.INVISIBLE);
			}

			radio.showTimeNext = !radio.showTimeNext;
		}
	}
}
