/*
 * Holds one action, SEEK_TO, for moving playback to a position.
 */
package com.telvoto.usanewspapers;

/**
 * What a client may ask of the player beyond play and pause; its source decides whether it can.
 */
enum MediaAction {
	SEEK_TO
}
