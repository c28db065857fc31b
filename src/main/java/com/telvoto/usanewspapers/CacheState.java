/*
 * One set of values covers both the download steps and the playback steps of an item.
 */
package com.telvoto.usanewspapers;

/**
 * Where an audio cache item stands: its download, and the player's use of it.
 */
enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
