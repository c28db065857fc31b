/*
 * Builds three static int tables, one each for PlaylistStatus, PlaybackState and RepeatMode, that
 * turn a constant's ordinal into a case number starting at 1, so a switch can branch on a plain
 * int. Each array is sized from values().length and filled once by the static initializer when the
 * class first loads. Any constant not named below keeps slot 0, which matches no case. Each store
 * sits in its own try, so a NoSuchFieldError for one constant, raised if the enum lacks it at run
 * time, skips only that slot and the others still fill.
 */
package com.telvoto.usanewspapers;

final class AltEnumSwitchMaps
{
	/**
	 * Indexed by ordinal, so the stored number does not depend on declaration order:
	 * ERROR_LOADING's slot holds 2 wherever that constant sits in the enum.
	 */
	static final int[] $SwitchMap$com$telvoto$usanewspapers$PlaylistStatus = new int[PlaylistStatus
		.values().length];
	static final int[] $SwitchMap$com$telvoto$usanewspapers$PlaybackState;
	static final int[] $SwitchMap$com$telvoto$usanewspapers$RepeatMode;

	static
	{
		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$PlaylistStatus[PlaylistStatus.ERROR_SAVING
				.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError1)
		{
		}

		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$PlaylistStatus[PlaylistStatus.ERROR_LOADING
				.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError2)
		{
		}

		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING
				.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError3)
		{
		}

		$SwitchMap$com$telvoto$usanewspapers$PlaybackState = new int[PlaybackState
			.values().length];

		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$PlaybackState[PlaybackState.Preparing
				.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError4)
		{
		}

		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$PlaybackState[PlaybackState.Stopped
				.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError5)
		{
		}

		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$PlaybackState[PlaybackState.Playing
				.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError6)
		{
		}

		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$PlaybackState[PlaybackState.Paused
				.ordinal()] = 4;
		}
		catch (NoSuchFieldError localNoSuchFieldError7)
		{
		}

		$SwitchMap$com$telvoto$usanewspapers$RepeatMode = new int[RepeatMode
			.values().length];

		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$RepeatMode[RepeatMode.OFF
				.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError8)
		{
		}

		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$RepeatMode[RepeatMode.ONE_TRACK
				.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError9)
		{
		}

		try
		{
			AltEnumSwitchMaps.$SwitchMap$com$telvoto$usanewspapers$RepeatMode[RepeatMode.ALL_TRACKS
				.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError10)
		{
		}
	}
}
