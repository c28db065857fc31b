/*
 * doInBackground points a MediaMetadataRetriever at the first given source and reads its tags.
 * onPostExecute hands the result to the listener. The result is null when the source can't be read
 * or has no artist, album or year.
 */
package com.telvoto.usanewspapers;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file, given its path or URI, and hands them to a TrackInfoListener. */
final class FileInfoTask extends TrackInfoTask<String, MediaMetadata> {

	private final TrackInfoListener listener;

	FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// This form takes a path as well as a file:// or http:// URI.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return MediaMetadata.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on every path, after read has produced its result, so the retriever is always
			// released.
			MediaMetadata.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(MediaMetadata metadata) {
		listener.onTrackInfoReady(metadata);
	}
}
