/*
 * Contract for a store keyed by source URI. The getters read an entry's path, state and
 * availability, and each setter changes one field, except setItemState, which sets progress and
 * state together. setListener registers the CacheListener to be told of state changes.
 */
package com.telvoto.usanewspapers;

/**
 * The audio cache's items by the URI they download from: each item's file, state, progress and
 * availability.
 */
interface CacheStore {
	/** The folder the cached files go in. */
	String getCachePath();

	/** The name the URI's file gets in the cache folder. */
	String getFileName(String fromUri);

	/** The URI's file in the cache folder. */
	String makePath(String fromUri);

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	/** Whether the URI's file is downloaded and there to use. */
	boolean isCached(String fromUri);

	String getPath(String fromUri);

	CacheState getStatus(String fromUri);

	void setPath(String fromUri, String toPath);

	void setStatus(String fromUri, CacheState state);

	void setProgress(String fromUri, int progress);

	void setItemState(String fromUri, int progress, CacheState state);

	void setAvailable(String fromUri, boolean available);

	void setListener(CacheListener listener);
}
