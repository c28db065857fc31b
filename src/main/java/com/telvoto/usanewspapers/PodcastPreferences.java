/*
 * Reads the player type, stored by constant name under PLAYER_TYPE in the default shared
 * preferences; STREAM applies when unset, and an unknown stored name makes valueOf throw.
 */
package com.telvoto.usanewspapers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's settings.
 */
final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
			.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
