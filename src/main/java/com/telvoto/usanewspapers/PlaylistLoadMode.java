/*
 * Its only constant, so any saved loadMode must name AUTOMATIC to load.
 */
package com.telvoto.usanewspapers;

/**
 * How a screen's playlist is loaded: AUTOMATIC, by the screen when it starts.
 */
enum PlaylistLoadMode {
	AUTOMATIC
}
