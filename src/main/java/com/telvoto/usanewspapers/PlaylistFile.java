/*
 * Stores a Playlist as one JSON object holding timestamp and playlist, through the Context
 * private-file calls. load reads the whole file into memory, parses it, and replaces timestamp and
 * playlist; save stamps the current time, serializes, and overwrites the file. Both set RUNNING
 * first and reach FINISHED only through finish(), which acts only on a task that is still RUNNING.
 * Any exception leaves the state RUNNING, and the finally then turns it into FAILED.
 */
package com.telvoto.usanewspapers;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist saved as JSON, with the time it was written, in a file of the app's private storage.
 * Loading and saving are tasks: a playlist manager cancels one by setting its state.
 */
final class PlaylistFile {

	/**
	 * The field is package-visible and volatile, so the manager cancels by writing CANCELLED from
	 * its own thread.
	 */
	volatile TaskState state = TaskState.PENDING;
	/** When the file was written, in milliseconds since the epoch. */
	long timestamp;
	private Playlist playlist;

	/**
	 * Used before load, which fills in the playlist; the other constructor gives save a playlist
	 * to write.
	 */
	PlaylistFile() {
	}

	PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Reads the file; FileNotFoundException when there is none. */
	void load(Context context, String filename) throws IOException {
		// Set whatever the previous state was, so a CANCELLED written before load begins is
		// overwritten.
		state = TaskState.RUNNING;
		try {
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KiB chunks until read returns -1, so the file may be of any size
				// that fits in memory.
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			timestamp = json.getLong("timestamp");
			playlist = fromJson(json.getJSONObject("playlist"));
			finish();
		} catch (JSONException e) {
			// Parse errors, including a missing key, reach callers as IOException with the file
			// name in front; only the message is carried over.
			throw new IOException(filename + ": " + e.getMessage());
		} finally {
			// The state is still RUNNING here only when an exception skipped finish(), so a
			// CANCELLED or FINISHED state is left alone.
			if (state == TaskState.RUNNING) {
				state = TaskState.FAILED;
			}
		}
	}

	void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			JSONObject json = new JSONObject();
			// The timestamp is updated before the write, so it holds the new time even when
			// writing fails.
			timestamp = System.currentTimeMillis();
			json.put("timestamp", timestamp);
			json.put("playlist", toJson(playlist));
			// MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			finish();
		} catch (JSONException e) {
			throw new IOException(filename + ": " + e.getMessage());
		} finally {
			if (state == TaskState.RUNNING) {
				state = TaskState.FAILED;
			}
		}
	}

	/**
	 * Moves only RUNNING to FINISHED, so a cancel written during the work survives its end.
	 */
	private synchronized void finish() {
		if (state == TaskState.RUNNING) {
			state = TaskState.FINISHED;
		}
	}

	/**
	 * Returns null for a PlaylistFile built without a playlist until load succeeds.
	 */
	Playlist getPlaylist(Context context) {
		return playlist;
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

	boolean hasFailed() {
		return state == TaskState.FAILED;
	}

	/**
	 * Under org.json, putting a null value removes the key, so null text fields are left out;
	 * fromJson's optString with a null fallback turns them back into null.
	 */
	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", playlist.id);
		json.put("name", playlist.name);
		json.put("title", playlist.title);
		json.put("author", playlist.author);
		json.put("description", playlist.description);
		json.put("imageUrl", playlist.imageUrl);
		json.put("rootFolder", playlist.rootFolder);
		json.put("parentClassName", playlist.parentClassName);
		// The enums are saved by constant name; fromJson reads them back with valueOf.
		json.put("loadMode", playlist.loadMode.name());
		json.put("playbackMode", playlist.playbackMode.name());
		json.put("repeatMode", playlist.repeatMode.name());
		json.put("currentTrack", playlist.currentTrack);
		JSONArray items = new JSONArray();
		for (AudioItem item : playlist.items) {
			JSONObject entry = new JSONObject();
			entry.put("uri", item.getUri());
			entry.put("title", item.getTitle());
			entry.put("description", item.getDescription());
			entry.put("type", item.getType().name());
			items.put(entry);
		}
		json.put("items", items);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
		playlist.title = json.optString("title", null);
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.rootFolder = json.optString("rootFolder", null);
		playlist.parentClassName = json.optString("parentClassName", null);
		// An unknown name makes valueOf throw IllegalArgumentException, which load does not turn
		// into an IOException.
		playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
		playlist.playbackMode = PlaylistOrder.valueOf(json.getString("playbackMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject entry = items.getJSONObject(i);
			playlist.add(new AudioItem(entry.getString("uri"), entry.optString("title", null),
				entry.optString("description", null), TrackType.valueOf(entry.getString("type"))));
		}
		// The current track is restored only after every item has been added.
		playlist.currentTrack = json.getInt("currentTrack");
		return playlist;
	}
}
