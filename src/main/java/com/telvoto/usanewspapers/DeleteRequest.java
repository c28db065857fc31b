/*
 * Immutable bundle that DeleteFileTask reads after its background step. fromUri keys the cache
 * entry and path names the file in the broadcasts.
 */
package com.telvoto.usanewspapers;

/**
 * A cached file to delete: the service whose cache holds it, the URI it came from, and its path.
 */
final class DeleteRequest {
	final AudioCacheService service;
	final String fromUri;
	final String path;

	DeleteRequest(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}
}
