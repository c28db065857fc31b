/*
 * Calls the given Runnable every half second on its Handler, from start until stop: the first call
 * comes 500 ms after start, and each call reposts the next.
 */
package com.telvoto.usanewspapers;

import android.os.Handler;

/**
 * Runs a blink (the paused screen's time text) twice a second between start and stop.
 */
final class BlinkTicker {

	private static final long BLINK_MILLIS = 500;

	/**
	 * Handler() binds to the looper of the thread that builds the ticker, so blink runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable blink;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, BLINK_MILLIS);
		}
	};

	BlinkTicker(Runnable blink) {
		this.blink = blink;
	}

	void start() {
		// Clearing any queued post first means a second start restarts the cycle instead of
		// running two chains at twice the rate.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, BLINK_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(repeat);
	}
}
