/*
 * Scrolls the view to y = radio.trackInfoScrollY, reading that field when run executes, not when
 * the runnable is built.
 */
package com.telvoto.usanewspapers;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable
{
	final Radio62679 radio;
	final ScrollView scrollView;

	ScrollRunnable(final Radio62679 radio, final ScrollView scrollView)
	{
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public void run()
	{
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
