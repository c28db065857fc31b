/*
 * Immutable holder of three tag strings, filled by read from a retriever the caller has already
 * pointed at a source. release swallows the IOException that retriever.release declares, so
 * callers can use it in a finally block.
 */
package com.telvoto.usanewspapers;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** An audio's artist, album and year, as its tags give them (each may be null). */
final class MediaMetadata {

	private final String artist;
	private final String album;
	private final String year;

	MediaMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The tags of the retriever's data source, or null when it has none of them. */
	static MediaMetadata read(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Null only when all three tags are missing. A source tagged with just an album gives
		// artist null, the album, and year null.
		if (artist == null && album == null && year == null) {
			return null;
		}
		return new MediaMetadata(artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing more to free.
		}
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
