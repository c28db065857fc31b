/*
 * Five plain constants with no fields or methods of their own.
 */
package com.telvoto.usanewspapers;

/**
 * The state of a playlist task (PlaylistFile, PlaylistExpander), which another thread may cancel.
 */
enum TaskState {
	PENDING, RUNNING, FINISHED, CANCELLED, FAILED
}
