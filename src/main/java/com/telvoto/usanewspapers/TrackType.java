/*
 * Turns the stations' type strings into constants and says which ones play live.
 */
package com.telvoto.usanewspapers;

import java.util.Locale;

/**
 * The kind of a playlist entry, as the stations' type arrays name it: a live stream, an audio
 * file, an asset of the app, or a playlist file (.pls or .m3u) that lists more stations.
 */
enum TrackType {
	STREAM, FILE, ASSET, PLAYLIST;

	static TrackType parse(String name) {
		// Case is ignored, so "stream" gives STREAM; an unknown name throws
		// IllegalArgumentException from valueOf.
		return valueOf(name.toUpperCase(Locale.US));
	}

	/** A station plays live, also while its playlist file is not expanded yet. */
	boolean isStream() {
		return this == STREAM || this == PLAYLIST;
	}
}
