/*
 * Adds nothing to ServiceCacheListener; it only takes the service out of the loader receiver it is
 * given.
 */
package com.telvoto.usanewspapers;

/**
 * The listener of a cache map just loaded: tells the loader receiver's service of each change,
 * as ServiceCacheListener does.
 */
final class CacheChangeListener extends ServiceCacheListener {

	CacheChangeListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
