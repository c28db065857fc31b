/*
 * Two constants; every playlist move is one or the other.
 */
package com.telvoto.usanewspapers;

/**
 * Why a playlist moves on: its track COMPLETED, or the user asked for the next one (MANUAL).
 */
enum TrackChangeCause {
	COMPLETED, MANUAL
}
