package com.telvoto.usanewspapers;

/** Receives what AssetInfoTask or FileInfoTask read from an audio's tags. */
interface TrackInfoListener {

	/** Called on the main thread; metadata is null when nothing could be read. */
	void onTrackInfoReady(MediaMetadata metadata);
}
