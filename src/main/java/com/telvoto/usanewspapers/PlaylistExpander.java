/*
 * A volatile TaskState guards build(). build claims PENDING to RUNNING under the lock, so a second
 * build, or one after cancel() or expand(), returns null without touching the playlist. finish()
 * moves only a RUNNING task to its end state, which keeps a CANCELLED set from another thread in
 * place. expand() marks the task FINISHED directly, because entries added by addTracks need no
 * fetching.
 */
package com.telvoto.usanewspapers;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a playlist from a screen's station arrays, in two ways. A screen builds it at once with
 * setRootFolder ... addTracks ... expand(), entries as they are. A playlist manager builds it on
 * its worker thread with withTitle ... withTracks ... build(), which fetches every entry of type
 * playlist (a .pls or .m3u file) and lists its stations in its place; the manager may cancel()
 * that task, which then stops before the next entry. The playlist's id is its root folder and its
 * name the screen's class, so a playlist rebuilt from (id, name) keeps both.
 */
final class PlaylistExpander {

	/**
	 * Applied to both the connect and the read of each playlist-file fetch, so one slow server can
	 * hold build() for up to about 30 seconds per entry.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private final Playlist playlist;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] types;
	/**
	 * It is volatile so the build loop sees a cancel() made on another thread without taking the
	 * lock.
	 */
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * The id and name start as null; setRootFolder and setParentClassName fill both pairs in
	 * later.
	 */
	PlaylistExpander(Context context) {
		playlist = new Playlist(null, null);
	}

	PlaylistExpander(String id, String name) {
		playlist = new Playlist(id, name);
		// The id and root folder, and the name and parent class, are kept equal, as setRootFolder
		// and setParentClassName keep them.
		playlist.rootFolder = id;
		playlist.parentClassName = name;
	}

	PlaylistExpander setRootFolder(String folder) {
		playlist.id = folder;
		playlist.rootFolder = folder;
		return this;
	}

	PlaylistExpander setParentClassName(String className) {
		playlist.name = className;
		playlist.parentClassName = className;
		return this;
	}

	PlaylistExpander setLoadMode(PlaylistLoadMode mode) {
		playlist.loadMode = mode;
		return this;
	}

	PlaylistExpander setPlaybackMode(PlaylistOrder mode) {
		playlist.setPlaybackMode(mode);
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode mode) {
		playlist.setRepeatMode(mode);
		return this;
	}

	/**
	 * Entry i of each of the four arrays forms one item, and the files array sets the count, so a
	 * shorter titles, descriptions or types array throws ArrayIndexOutOfBoundsException.
	 * Playlist-type entries are added as they are, without being fetched.
	 */
	PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		Resources res = context.getResources();
		String[] files = res.getStringArray(filesId);
		String[] titles = res.getStringArray(titlesId);
		String[] descriptions = res.getStringArray(descriptionsId);
		String[] types = res.getStringArray(typesId);
		for (int i = 0; i < files.length; i++) {
			playlist.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
		}
		return this;
	}

	/**
	 * Leaving the state PENDING would let a later build() add every entry a second time to this
	 * same playlist.
	 */
	Playlist expand() {
		state = TaskState.FINISHED;
		return playlist;
	}

	PlaylistExpander withTitle(String title) {
		playlist.title = title;
		return this;
	}

	PlaylistExpander withAuthor(String author) {
		playlist.author = author;
		return this;
	}

	PlaylistExpander withDescription(String description) {
		playlist.description = description;
		return this;
	}

	PlaylistExpander withImageUrl(String imageUrl) {
		playlist.imageUrl = imageUrl;
		return this;
	}

	/**
	 * The arrays are kept by reference and are only read when build() runs. They must be parallel,
	 * with files no longer than the others.
	 */
	PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	/**
	 * Returns the playlist with its playlist files expanded, or null when the task was cancelled or
	 * a playlist file could not be fetched.
	 */
	Playlist build() {
		// The check and the set share one lock, so of two racing build calls only one runs, and a
		// cancel() made before start makes build return null at once.
		synchronized (this) {
			if (state != TaskState.PENDING) {
				return null;
			}
			state = TaskState.RUNNING;
		}
		try {
			// Cancellation is checked only between entries. A fetch already under way finishes and
			// its stations are added; then the loop stops, finish() returns false, and build
			// returns null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				TrackType type = TrackType.parse(types[i]);
				if (type == TrackType.PLAYLIST) {
					for (AudioItem station : fetchStations(files[i], titles[i], descriptions[i])) {
						playlist.add(station);
					}
				} else {
					playlist.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any one unreadable playlist file fails the whole build. Stations already added stay
			// in the playlist, but the caller receives null.
			finish(TaskState.FAILED);
			return null;
		}
		// For example, a cancel during the third of five entries ends the loop after that entry,
		// leaving the state CANCELLED; finish returns false, so the result is null.
		return finish(TaskState.FINISHED) ? playlist : null;
	}

	/** Ends a running task; false when it was cancelled meanwhile. */
	private synchronized boolean finish(TaskState end) {
		if (state != TaskState.RUNNING) {
			return false;
		}
		state = end;
		return true;
	}

	synchronized void cancel() {
		// Finished, failed or already cancelled tasks keep their state.
		if (state == TaskState.PENDING || state == TaskState.RUNNING) {
			state = TaskState.CANCELLED;
		}
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * The stations a .pls file (FileN= and TitleN= lines) or an .m3u file (URL lines, each titled by
	 * the #EXTINF line before it) lists. An untitled station takes the entry's title.
	 */
	private static List<AudioItem> fetchStations(String url, String title, String description) throws IOException {
		// TreeMaps return stations in ascending number, not file order: "File2=b" before "File1=a"
		// still yields a then b. A repeated number keeps the last value.
		Map<Integer, String> urls = new TreeMap<Integer, String>();
		Map<Integer, String> titles = new TreeMap<Integer, String>();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			String pendingTitle = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				// Only the lower-cased copy is used for matching; URLs and titles are cut from the
				// original line, so their case is kept.
				String key = line.toLowerCase(Locale.US);
				int equals = line.indexOf('=');
				if (key.startsWith("#extinf")) {
					// The title is the text after the first comma; "#EXTINF:-1,News" gives "News".
					// With no comma, indexOf gives -1 and the whole line is kept.
					pendingTitle = line.substring(line.indexOf(',') + 1).trim();
				} else if (key.matches("(file|title)\\d+=.*")) {
					boolean isFile = key.startsWith("file");
					// The number is the digits between the four- or five-letter prefix and '=';
					// "title12=x" gives 12. Digits beyond int range make valueOf throw
					// NumberFormatException.
					Integer number = Integer.valueOf(key.substring(isFile ? 4 : 5, equals));
					(isFile ? urls : titles).put(number, line.substring(equals + 1).trim());
				} else if (!key.startsWith("#") && key.contains("://")) {
					// Any non-comment line with "://" is an m3u station, numbered 0, 1, 2 by the
					// count so far. Its title is stored under the same number first, and the
					// pending title is then cleared, so a URL with no #EXTINF of its own falls
					// back to the entry's title.
					titles.put(urls.size(), pendingTitle);
					urls.put(urls.size(), line);
					pendingTitle = null;
				}
			}
		} finally {
			// The connection is released whether reading succeeds or throws.
			connection.disconnect();
		}
		List<AudioItem> stations = new ArrayList<AudioItem>();
		for (Map.Entry<Integer, String> entry : urls.entrySet()) {
			String stationTitle = titles.get(entry.getKey());
			// Every station is a STREAM with the entry's description. A missing or empty title
			// takes the entry's: "Title1=" under entry "News" gives "News".
			stations.add(new AudioItem(entry.getValue(), stationTitle != null && stationTitle.length() > 0 ? stationTitle : title,
				description, TrackType.STREAM));
		}
		return stations;
	}
}
