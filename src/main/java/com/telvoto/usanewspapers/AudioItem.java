/*
 * An immutable playlist entry whose identity is its URI alone. isSame and isSameAs compare only
 * URIs, and getId, getUri and getUrl all return the URI. The type and the TrackSource derived from
 * the URI decide the cache, player and sharing checks. It parcels as one string array holding the
 * URI, title, description and type name.
 */
package com.telvoto.usanewspapers;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: a station's stream, an audio file, an asset or a playlist file, with
 * the title and description the list shows. Its URI is also its id, the key of its cache entry.
 * The stations' data carries no artist, album or year.
 */
public final class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.STREAM);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The shared item that stands for none; it is the same as no other item. */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not, in either order.
		return a == b || (a != null && a.isSameAs(b));
	}

	boolean isSameAs(AudioItem other) {
		// TextUtils.equals also treats two null URIs as equal.
		return other != null && TextUtils.equals(uri, other.uri);
	}

	String getId() {
		return uri;
	}

	String getUri() {
		return uri;
	}

	String getUrl() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getArtist() {
		return null;
	}

	String getAlbum() {
		return null;
	}

	String getYear() {
		return null;
	}

	TrackType getType() {
		return type;
	}

	TrackSource getSource() {
		return TrackSource.of(uri);
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A file on a server, which the cache can download. */
	boolean isCacheable() {
		return type == TrackType.FILE && !getSource().isLocal();
	}

	/** A stream or a file, which the player reaches by its URI. */
	boolean isStreamable() {
		return type == TrackType.STREAM || type == TrackType.FILE;
	}

	/** A URL that others can open too. */
	boolean shouldShareUri() {
		return !getSource().isLocal();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order is the order in which createFromParcel reads the fields by index.
		out.writeStringArray(new String[] { uri, title, description, type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] fields = in.createStringArray();
			// valueOf throws for a type name that is not a TrackType constant.
			return new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[3]));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
