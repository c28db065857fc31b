/*
 * Reads an asset's tags on the task's background step. A MediaMetadataRetriever is opened on the
 * descriptor's byte range. onPostExecute then hands the result to the listener, or null when
 * reading failed.
 */
package com.telvoto.usanewspapers;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio asset, given its opened descriptor, and hands them to a TrackInfoListener. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {

	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaMetadata doInBackground(AssetFileDescriptor... assets) {
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length pick the asset's bytes out of the larger file that the descriptor
			// points into.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return MediaMetadata.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever and the descriptor are both released on every path, whether the read
			// succeeded or not.
			MediaMetadata.release(retriever);
			try {
				asset.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(MediaMetadata metadata) {
		listener.onTrackInfoReady(metadata);
	}
}
