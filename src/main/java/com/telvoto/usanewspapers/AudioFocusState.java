/*
 * Two values that AudioService keeps so that it asks for the focus, and gives it up, only when its
 * state calls for it.
 */
package com.telvoto.usanewspapers;

/**
 * Whether the playback service holds the audio focus.
 */
enum AudioFocusState {
	NoFocus, Focused
}
