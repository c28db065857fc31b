/*
 * Lists the repeat settings a playlist can hold, with OFF declared first.
 */
package com.telvoto.usanewspapers;

/**
 * What a playlist does when a track completes: stop at the end, repeat the track, or start over.
 */
enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
