/*
 * A new Playlist starts in Stopped, and the state travels in its parcel by name.
 */
package com.telvoto.usanewspapers;

/**
 * What the player is doing with a playlist's current track.
 */
enum PlaybackState {
	Preparing, Playing, Paused, Stopped
}
