/*
 * Wraps AudioManager's focus calls for AudioService. requestFocus and abandonFocus register and
 * drop this object as the focus listener. onAudioFocusChange maps every change onto the service's
 * gain or loss callbacks.
 */
package com.telvoto.usanewspapers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks Android's AudioManager for the audio focus on the playback service's behalf and tells the
 * service when another app takes it or gives it back.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(Context context, AudioService service) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/** Asks for lasting focus for the given stream type (e.g. AudioManager.STREAM_MUSIC); true when granted. */
	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
			== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.onGainedAudioFocus();
		} else {
			// Anything but a lasting loss counts as passing, e.g. AUDIOFOCUS_LOSS_TRANSIENT or
			// AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, so the service pauses and waits for the focus to
			// come back.
			service.onLostAudioFocus(focusChange != AudioManager.AUDIOFOCUS_LOSS);
		}
	}
}
