/*
 * Passes the text straight to Color.parseColor; the private constructor keeps the class from being
 * instantiated.
 */
package com.telvoto.usanewspapers;

import android.graphics.Color;

/**
 * Colours given as text.
 */
final class ColorUtils {

	private ColorUtils() {
	}

	/** "#rrggbb", "#aarrggbb" or a colour name; IllegalArgumentException for anything else. */
	static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
