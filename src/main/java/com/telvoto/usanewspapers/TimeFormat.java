/*
 * Static-only helper; the private constructor stops instances.
 */
package com.telvoto.usanewspapers;

/**
 * Formats a playback position in seconds: m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormat {

	private TimeFormat() {
	}

	static String format(int seconds) {
		int hours = seconds / 3600;
		// For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as 1:02:05, while
		// 125 gives 2:05.
		int minutes = seconds / 60 % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format("%d:%02d", minutes, secs);
	}
}
