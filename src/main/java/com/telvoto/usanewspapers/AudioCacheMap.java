/*
 * A map from URI to CacheItem whose item reads and writes hold the map's lock. It has two matching
 * encodings: write and read for the private file, and writeToParcel and CREATOR for intents. Both
 * store the count, then for each item its key, path, state name, progress and availability, in
 * that order. Getters return a shared empty item for an unknown URI, while setters create the item
 * on first use, so lookups never add entries. Only setItemState and setStatus reach the listener;
 * changes to path, progress and availability are silent.
 */
package com.telvoto.usanewspapers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI. AudioCacheService keeps one; AudioCacheSaver writes it to a
 * file and AudioCacheLoader reads it back, and it travels between them as a Parcelable. Its
 * listener is told of each change of an item's state.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {

	/** A map with no items. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Mirrors writeToParcel field for field; if the orders differ, every later field is read into
	 * the wrong place.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.item(source.readString());
				item.path = source.readString();
				// valueOf throws for a name that is not a CacheState constant, so every state name
				// written before must still exist.
				item.state = CacheState.valueOf(source.readString());
				item.progress = source.readInt();
				item.available = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * LinkedHashMap keeps insertion order, so write and writeToParcel list items in the order they
	 * were first touched.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Android points java.io.tmpdir at the app's cache folder (Context.getCacheDir()); the map,
	 * made before its service has a context, finds it there.
	 */
	@Override
	public String getCachePath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/** The URI's last path segment, after its hash to keep apart the same name on two servers. */
	@Override
	public String getFileName(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		return Integer.toHexString(fromUri.hashCode()) + (name != null ? "_" + name : "");
	}

	@Override
	public String makePath(String fromUri) {
		return new File(getCachePath(), getFileName(fromUri)).getPath();
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return getItem(fromUri).isCached();
	}

	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public synchronized void setPath(String fromUri, String toPath) {
		item(fromUri).path = toPath;
	}

	@Override
	public void setStatus(String fromUri, CacheState state) {
		// The progress is kept as it is; only the state changes, and the listener hears of it.
		setItemState(fromUri, getItem(fromUri).progress, state);
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	/** Sets the item's progress and state at once. */
	@Override
	public synchronized void setItemState(String fromUri, int progress, CacheState state) {
		// Creating the item first means a state can be set for a URI the map has not seen before.
		CacheItem item = item(fromUri);
		item.progress = progress;
		item.state = state;
		// The listener runs while the map's lock is held, so it must not wait on another thread
		// that needs this map.
		if (listener != null) {
			listener.onStatusChanged(fromUri, state);
		}
	}

	@Override
	public synchronized void setAvailable(String fromUri, boolean available) {
		item(fromUri).available = available;
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	// The URI's item, added when the map has none yet.
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/** Writes the items as AudioCacheSaver stores them. */
	synchronized void write(DataOutputStream out) throws IOException {
		// The count comes first, so read knows how many entries follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// writeUTF cannot take null, so every item written needs a path and a state.
			out.writeUTF(item.path);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.available);
		}
	}

	/** Reads the items that write stored. */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// Entries go through item, so a key repeated in the stream keeps a single item holding the
		// later values.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.available = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.available ? 1 : 0);
		}
	}
}
