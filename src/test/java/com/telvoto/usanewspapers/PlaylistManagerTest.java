/*
 * Robolectric tests of the per-radio playlist managers and of Playlist itself. request, load and
 * expand build the intents the radio activities send, and start delivers them to one service
 * controller per test. next then reads the results one broadcast at a time, handing each intent
 * back through a one-element array. A StationServer acts as proxy where a test fetches playlist
 * files. The last tests check that a Playlist survives parcelling and how it moves next and
 * previous under each repeat and playback mode.
 */
package com.telvoto.usanewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.text.format.DateUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stations.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String EXTRA = "com.telvoto.usanewspapers.PlaylistManager.extra.";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Built from the first request's component, so all requests within one test must name the same
	 * manager.
	 */
	private ServiceController<Service> manager;
	/**
	 * Incremented on each start, so every delivery gets a new start id.
	 */
	private int startId;
	private StationServer server;

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String radio : new String[] { "Radio62679", "Radio62680" }) {
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
				// Actions are per radio: the package, the radio name, .PlaylistManager.broadcast.
				// and then the result name.
				filter.addAction("com.telvoto.usanewspapers." + radio + ".PlaylistManager.broadcast." + name);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void stop() {
		if (manager != null) {
			// Runs the manager's onDestroy at the end of each test that started one.
			manager.destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the manager the intent names, as startService would; one instance per test. */
	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		if (manager == null) {
			manager = Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
		}
		manager.withIntent(intent).startCommand(0, ++startId);
	}

	/** The name of the next broadcast (PLAYLIST_SAVED, ERROR...), which the test then reads. */
	private String next(Intent[] into) throws InterruptedException {
		// Waits up to 1500 rounds of 10 ms, about fifteen seconds, idling the main looper each
		// time so that broadcasts posted from worker threads reach received.
		for (int i = 0; i < 1500 && received.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("no broadcast", received.isEmpty());
		// The oldest broadcast is removed and returned, so successive calls read the broadcasts in
		// the order they came.
		into[0] = received.remove(0);
		// The name is the text after the last dot, so ...PlaylistManager.broadcast.PLAYLIST_SAVED
		// gives PLAYLIST_SAVED.
		return into[0].getAction().substring(into[0].getAction().lastIndexOf('.') + 1);
	}

	private Intent request(String radio, String action) throws Exception {
		// The manager class is the radio name plus _PlaylistManager; an unknown radio fails the
		// test with ClassNotFoundException.
		return new Intent("com.telvoto.usanewspapers." + radio + ".PlaylistManager.action." + action, null, context,
			Class.forName("com.telvoto.usanewspapers." + radio + "_PlaylistManager"));
	}

	/** As Radio62679.requestPlaylistLoad sends it. */
	private Intent load(String radio, long maxAgeMillis) throws Exception {
		// A saved file older than this maximum age comes back as PLAYLIST_NOT_LOADED with status
		// STALE instead of being loaded, as savedPlaylistLoadsOnlyWhileFresh shows.
		return request(radio, "LOAD").putExtra(EXTRA + "FILENAME", radio + "_playlist.json")
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	/** As Radio62679.expandPlaylist sends it, for Radio62680's stations. */
	private Intent expand() throws Exception {
		// The playlist goes out with no tracks. The track arrays travel as resource ids, and the
		// file name and SAVE_AFTER_EXPANDING extras ride along with them.
		Playlist empty = new PlaylistExpander(context).setRootFolder("Radio62680").setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaybackMode(PlaylistOrder.SHUFFLE).setRepeatMode(RepeatMode.OFF)
			.setParentClassName("com.telvoto.usanewspapers.Radio62680").expand();
		return request("Radio62680", "EXPAND").putExtra(EXTRA + "PLAYLIST", empty)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio62680_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio62680_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio62680_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio62680_track_types)
			.putExtra(EXTRA + "FILENAME", "Radio62680_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Radio62679's stations, built on the main thread as its onCreate does. */
	private Playlist radio62679() {
		return new PlaylistExpander(context).setRootFolder("Radio62679/radio_playlist_354545_377069_62679")
			.addTracks(context, R.array.Radio62679_track_files, R.array.Radio62679_track_titles,
				R.array.Radio62679_track_descriptions, R.array.Radio62679_track_types)
			.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaybackMode(PlaylistOrder.SEQUENTIAL)
			.setRepeatMode(RepeatMode.OFF).setParentClassName("com.telvoto.usanewspapers.Radio62679").expand();
	}

	@Test
	public void savedPlaylistLoadsOnlyWhileFresh() throws Exception {
		// isExpandable is false for Radio62679's arrays, so the test saves a playlist it builds
		// directly rather than one from an EXPAND request.
		assertFalse(Playlist.isExpandable(context, R.array.Radio62679_track_types, R.array.Radio62679_track_files));
		Playlist playlist = radio62679();
		// Setting a non-zero current track checks that the index survives the save and the load.
		playlist.setCurrentTrack(2);
		Intent[] broadcast = new Intent[1];
		start(request("Radio62679", "SAVE").putExtra(EXTRA + "FILENAME", "Radio62679_playlist.json")
			.putExtra(EXTRA + "PLAYLIST", playlist));
		assertEquals("PLAYLIST_SAVED", next(broadcast));
		assertTrue(new File(context.getFilesDir(), "Radio62679_playlist.json").isFile());
		// readStatus gives the manager's last result: SAVED here, and FRESH after the load below.
		assertEquals(PlaylistStatus.SAVED, Radio62679_PlaylistManager.readStatus(context));

		// With a day's maximum age, the file written moments ago is fresh and gets loaded.
		start(load("Radio62679", DateUtils.DAY_IN_MILLIS));
		assertEquals("PLAYLIST_LOADED", next(broadcast));
		Playlist loaded = broadcast[0].getParcelableExtra(EXTRA + "PLAYLIST");
		assertTrue(loaded.isIdentical(playlist));
		assertEquals("News Radio", loaded.getItem(0).getTitle());
		assertEquals(2, loaded.getCurrentTrackIndex());
		assertEquals(playlist.getRootFolder(), loaded.getRootFolder());
		assertEquals(PlaylistStatus.FRESH, Radio62679_PlaylistManager.readStatus(context));

		// The sleep makes the file at least 20 ms old, past the 10 ms maximum age, so the load
		// turns it down.
		Thread.sleep(20);
		start(load("Radio62679", 10L));
		assertEquals("PLAYLIST_NOT_LOADED", next(broadcast));
		assertEquals("STALE", broadcast[0].getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, Radio62679_PlaylistManager.readStatus(context));
	}

	@Test
	public void playlistFileThatCannotBeFetchedFailsTheExpansion() throws Exception {
		// The empty temporary folder has nothing to serve, so the fetch the expansion needs fails.
		server = StationServer.start(Files.createTempDirectory("empty").toFile()).useAsProxy();
		Intent[] broadcast = new Intent[1];
		start(expand());
		assertEquals("ERROR", next(broadcast));
		assertEquals("ERROR_EXPANDING", broadcast[0].getStringExtra(EXTRA + "STATUS"));
		assertEquals("Radio62680", broadcast[0].getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A failed expansion writes no playlist file.
		assertFalse(new File(context.getFilesDir(), "Radio62680_playlist.json").exists());
	}

	@Test
	public void cancelStopsTheManagersTasks() throws Exception {
		server = StationServer.start(new File("stubs/www")).useAsProxy();
		Intent[] broadcast = new Intent[1];
		// CANCEL comes first, yet the expand and load sent after it are both reported cancelled,
		// so the cancel stays in force for later tasks of this manager instance.
		start(request("Radio62680", "CANCEL"));
		start(expand());
		assertEquals("ERROR", next(broadcast));
		assertEquals("CANCELLED_EXPANDING", broadcast[0].getStringExtra(EXTRA + "STATUS"));
		start(load("Radio62680", 0L));
		assertEquals("ERROR", next(broadcast));
		assertEquals("CANCELLED_LOADING", broadcast[0].getStringExtra(EXTRA + "STATUS"));
		// The cancelled load is also kept as the stored status.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio62680_PlaylistManager.readStatus(context));

		// A cancel that comes before the worker builds: nothing is fetched, nothing returned.
		PlaylistExpander expander = new PlaylistExpander("Radio62680", "Radio62680")
			.withTracks(context.getResources().getStringArray(R.array.Radio62680_track_files),
				context.getResources().getStringArray(R.array.Radio62680_track_titles),
				context.getResources().getStringArray(R.array.Radio62680_track_descriptions),
				context.getResources().getStringArray(R.array.Radio62680_track_types));
		// Cancelling before build makes build return null and leaves isCancelled true.
		expander.cancel();
		assertNull(expander.build());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void playlistSurvivesParcellingInAnIntent() {
		Playlist playlist = radio62679();
		playlist.setPlaybackMode(PlaylistOrder.SHUFFLE);
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setPlaybackState(PlaybackState.Paused);
		playlist.setCurrentTrack(1);
		Parcel parcel = Parcel.obtain();
		// Writing the intent to a parcel and reading it back mimics delivery on a device. The
		// class loader lets the Playlist extra be unmarshalled.
		new Intent().putExtra(EXTRA + "PLAYLIST", playlist).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		intent.setExtrasClassLoader(Playlist.class.getClassLoader());
		Playlist copy = intent.getParcelableExtra(EXTRA + "PLAYLIST");
		// The copy is a new object whose content is identical to the original's.
		assertTrue(copy != playlist && copy.isIdentical(playlist));
		// Item titles, descriptions and types survive, as do the playback and repeat modes,
		// playback state, current index and parent class name.
		assertEquals("Weather Radio", copy.getItem(2).getTitle());
		assertEquals("Forecasts and traffic", copy.getItem(2).getDescription());
		assertTrue(copy.getItem(2).getType().isStream());
		assertEquals(PlaylistOrder.SHUFFLE, copy.getPlaybackMode());
		assertEquals(RepeatMode.ALL_TRACKS, copy.repeatMode);
		assertEquals(PlaybackState.Paused, copy.getPlaybackState());
		assertEquals(1, copy.getCurrentTrackIndex());
		assertEquals("com.telvoto.usanewspapers.Radio62679", copy.parentClassName);
		parcel.recycle();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = radio62679();
		// The three tracks start at index 0: a completion moves to 1, and a manual move then
		// reaches 2.
		assertTrue(playlist.moveToNext(TrackChangeCause.COMPLETED));
		assertTrue(playlist.moveToNext(TrackChangeCause.MANUAL));
		assertFalse("OFF stops at the end", playlist.moveToNext(TrackChangeCause.COMPLETED));
		assertEquals(2, playlist.getCurrentTrackIndex());
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK holds index 2 on completion, but moveToPrevious still steps back to 1.
		playlist.moveToNext(TrackChangeCause.COMPLETED);
		assertEquals(2, playlist.getCurrentTrackIndex());
		playlist.moveToPrevious();
		assertEquals(1, playlist.getCurrentTrackIndex());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.moveToNext(TrackChangeCause.MANUAL);
		// Under ALL_TRACKS, a manual move from 1 reaches 2 and a completion then wraps to 0.
		// moveToPrevious from 0 wraps back to 2.
		playlist.moveToNext(TrackChangeCause.COMPLETED);
		assertEquals(0, playlist.getCurrentTrackIndex());
		playlist.moveToPrevious();
		assertEquals(2, playlist.getCurrentTrackIndex());
		playlist.setRepeatMode(RepeatMode.OFF);
		// With OFF, moving previous from the first track fails.
		playlist.setCurrentTrack(0);
		assertFalse(playlist.moveToPrevious());
	}

	@Test
	public void shufflePlaysEachTrackOnceThenRetracesBackwards() {
		// The test runs twenty rounds because the shuffle order changes from run to run.
		for (int round = 0; round < 20; round++) {
			Playlist playlist = radio62679();
			playlist.setPlaybackMode(PlaylistOrder.SHUFFLE);
			playlist.setCurrentTrack(1);
			List<Integer> played = new ArrayList<Integer>();
			played.add(1);
			// Track 1 counts as played, and the loop moves on until moveToNext returns false.
			while (playlist.moveToNext(TrackChangeCause.COMPLETED)) {
				played.add(playlist.getCurrentTrackIndex());
			}
			Set<Integer> distinct = new HashSet<Integer>(played);
			// All three tracks play exactly once before the shuffle stops, since repeat is OFF.
			assertEquals(played.toString(), 3, played.size());
			assertEquals(3, distinct.size());
			playlist.moveToPrevious();
			// moveToPrevious goes back to the track played just before the last, played.get(1),
			// rather than making a new random pick.
			assertEquals(played.get(1), Integer.valueOf(playlist.getCurrentTrackIndex()));
		}
	}
}
