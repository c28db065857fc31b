/*
 * Wraps one MediaPlayer for a single track. The constructor routes completion and errors straight
 * to AudioService but routes preparation through this object, so prepared is set before the
 * service hears. AudioService releases this player and makes a new one for each track.
 */
package com.telvoto.usanewspapers;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The playback service's MediaPlayer for one source. It says what the source allows once
 * prepared: a file or an asset can seek, a live stream cannot.
 */
final class AudioPlayer implements MediaPlayer.OnPreparedListener {

	private final MediaPlayer player = new MediaPlayer();
	private final AudioService service;
	private final boolean live;
	private boolean prepared;

	@SuppressWarnings("deprecation")
	AudioPlayer(AudioService service, boolean live) {
		this.service = service;
		this.live = live;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(service);
		player.setOnErrorListener(service);
	}

	/** Prepares a stream or a file by its URI or path; the service hears when it is ready. */
	void prepare(String uri) throws IOException {
		player.setDataSource(uri);
		// prepareAsync returns at once; start has to wait for onPrepared.
		player.prepareAsync();
	}

	void prepare(AssetFileDescriptor asset) throws IOException {
		try {
			player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} finally {
			// MediaPlayer keeps its own handle once setDataSource returns, so the descriptor is
			// closed here, also when setting the source fails.
			asset.close();
		}
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		service.onPrepared(mp);
	}

	boolean isPrepared() {
		return prepared;
	}

	boolean supports(MediaAction action) {
		// Only SEEK_TO is ever supported, and only after preparation on a source that is not live.
		return action == MediaAction.SEEK_TO && prepared && !live;
	}

	void seekTo(int millis) {
		player.seekTo(millis);
	}

	void start() {
		player.start();
	}

	void pause() {
		player.pause();
	}

	int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	void release() {
		player.release();
	}
}
