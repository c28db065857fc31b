/*
 * Saved by constant name, so renaming one makes older saved playlists fail.
 */
package com.telvoto.usanewspapers;

/**
 * The order in which a playlist's tracks follow one another.
 */
enum PlaylistOrder {
	SEQUENTIAL, SHUFFLE
}
