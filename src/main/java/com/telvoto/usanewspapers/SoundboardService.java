/*
 * Audio playback service that turns incoming intent actions into play, pause, skip, stop, rewind
 * and URL requests on the AudioService base. It also supplies that base with its action strings,
 * notification ids and playback hooks. A play request while audio is already playing seeks back to
 * the start before the base handles it. A prepared player moves the state to Playing, updates the
 * notification and then starts.
 */
package com.telvoto.usanewspapers;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents are ignored, and an action that matches none of the six strings does
		// nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.telvoto.usanewspapers.soundboard.action.PLAY".equals(action)) {
				processPlayRequest(intent);
			} else if ("com.telvoto.usanewspapers.soundboard.action.PAUSE".equals(action)) {
				processPauseRequest(true);
			} else if ("com.telvoto.usanewspapers.soundboard.action.SKIP".equals(action)) {
				processSkipRequest();
			} else if ("com.telvoto.usanewspapers.soundboard.action.STOP".equals(action)) {
				processStopRequest();
			} else if ("com.telvoto.usanewspapers.soundboard.action.REWIND".equals(action)) {
				processRewindRequest();
			} else if ("com.telvoto.usanewspapers.soundboard.action.URL".equals(action)) {
				processUrlRequest(intent);
			}
		}
		// With START_NOT_STICKY, a service killed by the system is not recreated until another
		// start command arrives.
		return START_NOT_STICKY;
	}

	@Override
	final void processPlayRequest(Intent intent) {
		// A repeated play while playing restarts the current audio: it seeks to 0 only when the
		// player reports SEEK_TO support, then the base request runs in every case.
		if (state == PlaybackState.Playing) {
			// audio is already playing, rewind to the beginning.
			if (player != null && player.supports(MediaAction.SEEK_TO)) {
				player.seekTo(0);
			}
		}

		super.processPlayRequest(intent); // Perform request
	}

	@Override
	final int getOngoingNotificationId() {
	  // The ongoing and plain notifications use different ids (2 and 1), so posting one does not
	  // replace the other.
	  return 2;
	}

	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	final void tryToGetAudioFocus() {
		// Focus is requested only when it is not already held and a helper exists; the state
		// becomes Focused only if the request returns true, so a refused request leaves it
		// unchanged.
		if (audioFocus != AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			audioFocus = AudioFocusState.Focused;
		}
	}

	/**
	 * These status, position and playback hooks are empty, so base-class events reaching them have
	 * no effect here.
	 */
	@Override
	protected final void onStatusChanged(String status) {
	}

	@Override
	protected final void onPositionChanged(String time, long seconds) {
	}

	@Override
	protected final void onPlaybackStarted() {

	}

	@Override
	protected final void onPlaybackPaused() {

	}

	@Override
	protected final void onPlayerReleased() {

	}

	@Override
	protected final void onPlaybackStopped() {

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set before the notification is updated, and the notification text is the
		// title followed by the playing label in parentheses.
		setState(PlaybackState.Playing);
		updateNotification(getTitle()
				+ " ("
				+ getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	public final String getPlayAction() {
		// These strings must match the ones tested in onStartCommand, or intents built from them
		// would fall through and be ignored.
		return "com.telvoto.usanewspapers.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.telvoto.usanewspapers.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.telvoto.usanewspapers.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.telvoto.usanewspapers.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.telvoto.usanewspapers.soundboard.action.REWIND";
	}
}
