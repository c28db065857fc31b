/*
 * Sent by name; the manager receiver reads an ERROR status back with valueOf, so names must match
 * exactly.
 */
package com.telvoto.usanewspapers;

/**
 * The status of a playlist manager's last task, kept in its preferences and sent in its broadcasts.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
