/*
 * Single callback that gets the source URI of an entry and its new CacheState.
 */
package com.telvoto.usanewspapers;

/**
 * Told of each change of a cache item's state.
 */
interface CacheListener {
	void onStatusChanged(String fromUri, CacheState state);
}
