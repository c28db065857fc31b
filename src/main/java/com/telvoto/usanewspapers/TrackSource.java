/*
 * Classifies a track URI by its prefix alone.
 */
package com.telvoto.usanewspapers;

/**
 * Where a track's URI points: to a server (an http or https URL) or to this device.
 */
enum TrackSource {
	REMOTE, LOCAL;

	static TrackSource of(String uri) {
		return uri.startsWith("http://") || uri.startsWith("https://") ? REMOTE : LOCAL;
	}

	boolean isLocal() {
		return this == LOCAL;
	}
}
