/*
 * Passes cache status events to AudioCacheService: each change goes on unchanged, with the item's
 * source URI and its new state.
 */
package com.telvoto.usanewspapers;

/**
 * Tells the cache service of each change of an item's state; the service broadcasts it as
 * AudioCache.broadcast.STATUS_CHANGE.
 */
class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, CacheState state) {
		service.broadcastStatusChange(fromUri, state);
	}
}
