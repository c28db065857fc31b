/*
 * Its single value, STREAM, is the only kind of player it offers.
 */
package com.telvoto.usanewspapers;

/**
 * What the radio screens play.
 */
enum PlayerType {
	STREAM
}
