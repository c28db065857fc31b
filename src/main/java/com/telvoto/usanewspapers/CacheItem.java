/*
 * A mutable record whose fields package code sets directly. A fresh item has an empty path, state
 * NONE, progress 0 and is unavailable. isCached reads only the available flag, never the state.
 */
package com.telvoto.usanewspapers;

/**
 * One URI's entry in the audio cache: the file it downloads to, its state, its progress, and
 * whether the file is there to use.
 */
final class CacheItem {
	String path = "";
	CacheState state = CacheState.NONE;
	int progress;
	boolean available;

	/** The entry of a URI the cache does not know. */
	static CacheItem empty() {
		return new CacheItem();
	}

	boolean isCached() {
		return available;
	}

	CacheState getState() {
		return state;
	}
}
