/*
 * Ordered AudioItem tracks with a current index, a repeat mode, an order mode, descriptive strings
 * and a parcel form. moveToNext and moveToPrevious walk an index order built by order(): plain
 * 0..n-1, or a shuffle cached in shuffleOrder that add and setPlaybackMode discard. matches
 * compares only ids, and isIdentical also compares tracks one by one. The parcel holds the strings
 * and enum names in one array, then the index, then the items.
 */
package com.telvoto.usanewspapers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of stations with its current track and modes. Its id tells one screen's list
 * from another's; next and previous follow the repeat mode and the order (sequential or shuffled).
 */
public final class Playlist implements Parcelable {

	/**
	 * Always false, so isDebugEnabled always returns false.
	 */
	private static final boolean DEBUG = false;

	String id;
	String name;
	String title;
	String author;
	String description;
	String imageUrl;
	String rootFolder;
	String parentClassName;
	PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	PlaylistOrder playbackMode = PlaylistOrder.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * add also resets shuffleOrder and sets currentTrack; changing items directly does neither.
	 */
	final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; the first add moves it to 0.
	 */
	int currentTrack = -1;
	/** The shuffled order of the track indices, drawn when first needed. */
	private List<Integer> shuffleOrder;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	static boolean isDebugEnabled() {
		return DEBUG;
	}

	/** True when an entry is a playlist file whose stations must be fetched and listed. */
	static boolean isExpandable(Context context, int typesId, int filesId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesId);
		// The two arrays pair up by index, and files must be at least as long as types.
		String[] files = res.getStringArray(filesId);
		for (int i = 0; i < types.length; i++) {
			// Locale.US keeps lowercasing the same on every device locale.
			String file = files[i].toLowerCase(Locale.US);
			// Any one match is enough; e.g. a file "Live.M3U" lowercases to "live.m3u" and answers
			// true whatever its type.
			if (TrackType.parse(types[i]) == TrackType.PLAYLIST || file.endsWith(".pls") || file.endsWith(".m3u")) {
				return true;
			}
		}
		return false;
	}

	void add(AudioItem item) {
		items.add(item);
		// A cached shuffle would not hold the new index, so it is dropped and drawn again on next
		// use.
		shuffleOrder = null;
		if (currentTrack == -1) {
			currentTrack = 0;
		}
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getTitle() {
		return title;
	}

	String getAuthor() {
		return author;
	}

	String getDescription() {
		return description;
	}

	String getImageUrl() {
		return imageUrl;
	}

	String getRootFolder() {
		return rootFolder;
	}

	PlaylistOrder getPlaybackMode() {
		return playbackMode;
	}

	void setPlaybackMode(PlaylistOrder mode) {
		playbackMode = mode;
		// Switching to SHUFFLE draws a fresh order; switching away drops the old one.
		shuffleOrder = null;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		// An out-of-range index, including -1, gives null rather than an exception.
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The key of the entry's cache: its URI. */
	String getEntry(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	int getCurrentTrackIndex() {
		return currentTrack;
	}

	AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	void setCurrentTrack(int index) {
		// The index is not checked, so -1 or an index past the end makes getCurrentItem return
		// null.
		currentTrack = index;
	}

	boolean isCurrentTrack(int index) {
		return index == currentTrack;
	}

	/** The index of this very item, or -1. */
	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// == compares identity, so an equal but distinct item is not found.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal. When URIs repeat, the first match wins.
			if (TextUtils.equals(items.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same screen's playlist, whatever its tracks. */
	boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	boolean isIdentical(Playlist other) {
		// The size check comes first so the loop can index both lists.
		if (!matches(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	boolean isDifferent(Playlist other) {
		return !isIdentical(other);
	}

	/**
	 * Moves to the next track in the playlist's order. A completed track plays again in ONE_TRACK
	 * mode; past the last track the playlist starts over in ALL_TRACKS mode and otherwise stops.
	 * Returns false when it stops, the current track unchanged.
	 */
	boolean moveToNext(TrackChangeCause cause) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a completion repeats the track; a skip with the same mode still advances.
		if (cause == TrackChangeCause.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		List<Integer> order = order();
		// When currentTrack is not in the order, e.g. -1, indexOf gives -1, so next is 0 and the
		// first track in the order.
		int next = order.indexOf(currentTrack) + 1;
		// E.g. three sequential tracks, current 2: next is 3, so OFF and ONE_TRACK return false,
		// while ALL_TRACKS wraps to track 0.
		if (next >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentTrack = order.get(next);
		return true;
	}

	/** Moves back in the playlist's order; before the first track it wraps only in ALL_TRACKS mode. */
	boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = order();
		// When currentTrack is not in the order, previous is -2, so ALL_TRACKS jumps to the last
		// track and the other modes return false.
		int previous = order.indexOf(currentTrack) - 1;
		if (previous < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			previous = order.size() - 1;
		}
		currentTrack = order.get(previous);
		return true;
	}

	/** The track indices in playing order; a shuffle starts at the current track. */
	private List<Integer> order() {
		// The sequential order is rebuilt on every call; only a shuffle is kept.
		if (playbackMode == PlaylistOrder.SHUFFLE && shuffleOrder != null) {
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		if (playbackMode == PlaylistOrder.SHUFFLE) {
			Collections.shuffle(order);
			if (isValidIndex(currentTrack)) {
				// Integer.valueOf makes remove drop that value rather than the element at that
				// position.
				order.remove(Integer.valueOf(currentTrack));
				// E.g. four tracks, current 2, shuffled [3,0,2,1]: this gives [2,3,0,1], so
				// moveToNext goes to 3, and every other track plays once before the end of the
				// order.
				order.add(0, currentTrack);
			}
			shuffleOrder = order;
		}
		return order;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The index of each value here must match the index CREATOR reads it from; the enums
		// travel as name() strings.
		out.writeStringArray(new String[] { id, name, title, author, description, imageUrl, rootFolder,
			parentClassName, loadMode.name(), playbackMode.name(), repeatMode.name(), playbackState.name() });
		// shuffleOrder is not written, so an unparcelled shuffled playlist draws a new order on
		// its first move.
		out.writeInt(currentTrack);
		// AudioItem must be Parcelable; readTypedList below rebuilds the items through
		// AudioItem.CREATOR.
		out.writeTypedList(items);
	}

	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		@Override
		public Playlist createFromParcel(Parcel in) {
			String[] f = in.createStringArray();
			Playlist playlist = new Playlist(f[0], f[1]);
			playlist.title = f[2];
			playlist.author = f[3];
			playlist.description = f[4];
			playlist.imageUrl = f[5];
			playlist.rootFolder = f[6];
			playlist.parentClassName = f[7];
			// valueOf reverses name(); a name not in the enum throws IllegalArgumentException.
			playlist.loadMode = PlaylistLoadMode.valueOf(f[8]);
			playlist.playbackMode = PlaylistOrder.valueOf(f[9]);
			playlist.repeatMode = RepeatMode.valueOf(f[10]);
			playlist.playbackState = PlaybackState.valueOf(f[11]);
			playlist.currentTrack = in.readInt();
			// Fills the final items list in place, since the field cannot be reassigned.
			in.readTypedList(playlist.items, AudioItem.CREATOR);
			return playlist;
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
}
