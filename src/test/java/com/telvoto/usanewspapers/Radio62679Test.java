package com.telvoto.usanewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stations.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio62679Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private StationServer server;
	private AudioService service;
	private ActivityController<Radio62679> controller;
	private Radio62679 radio;

	@Before
	public void setUp() throws Exception {
		// As a proxy the server is what answers the example.com stream URLs the tests open, both
		// from the screen and from the test itself.
		server = StationServer.start(new File("stubs/www")).useAsProxy();
		for (String uri : app.getResources().getStringArray(R.array.Radio62679_track_files)) {
			// Each track URI gets a 3600000 ms (one hour) media entry with a 200 ms prepare delay.
			// Without an entry the shadow player cannot take the URI as a data source. The
			// idle(500) calls after a tap leave room for that 200 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3600000, 200));
		}
		// The system's part: the bind gives the running AudioService's binder.
		Intent bind = new Intent("com.telvoto.usanewspapers.audio.action.START", null, app, AudioService.class);
		// create() runs only onCreate. The service is never started here; its commands arrive one
		// by one through idle.
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		// From here on, any bind to AudioService hands out this very service's binder instead of
		// starting another one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
		// Opened from the launcher, as a user does.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The clicked position is Radio62679's index in HomeActivity.SCREENS. The launcher's click
		// only records the intent, which the next line takes so the screen is built with the
		// launcher's own intent and extras.
		shadowOf(home.getListView()).performItemClick(java.util.Arrays.asList(HomeActivity.SCREENS).indexOf(Radio62679.class));
		controller = Robolectric.buildActivity(Radio62679.class, shadowOf(home).getNextStartedActivity()).setup();
		radio = controller.get();
		// Delivers whatever the screen asked the service for while starting, so every test begins
		// with the service caught up.
		idle(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main thread, handing the screen's requests to the playback service as the system would. */
	private void idle(long millis) {
		// Runs the posts first, so that requests the screen makes from posted work are already
		// queued before the loop reads them.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes queued intents one at a time and idles after each, because onStartCommand can post
		// work that queues further requests. Intents for any other component are dropped here.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only after the queue is empty is the clock moved on by millis, which runs delayed posts
		// such as the time display's updates. With 0 only what is already due runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private TextView text(int id) {
		return (TextView) radio.findViewById(id);
	}

	@Test
	public void listsItsStations() {
		ListView list = radio.getListView();
		String[] titles = app.getResources().getStringArray(R.array.Radio62679_track_titles);
		assertEquals(titles.length, list.getAdapter().getCount());
		// Position 1 of the adapter holds the AudioItem built from the second entry of the titles
		// array.
		assertEquals(titles[1], ((AudioItem) list.getAdapter().getItem(1)).getTitle());
	}

	@Test
	public void tappingAStationPlaysIt() {
		shadowOf(radio.getListView()).performItemClick(1);
		idle(500);
		assertEquals(PlaybackState.Playing, service.getState());
		// "Talk Radio" is the title at position 1, the same station the next button reaches from
		// position 0 further down.
		assertEquals("Talk Radio", text(R.id.track_title).getText().toString());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		// The row of the station playing is marked, and the time runs.
		View row = radio.getListView().getAdapter().getView(1, null, radio.getListView());
		// getView with no view to reuse builds a fresh row, so the bold style comes from the
		// adapter's marking and not from a stale view.
		assertEquals(Typeface.BOLD, ((TextView) row.findViewById(android.R.id.text1)).getTypeface().getStyle());
		idle(2000);
		// 2500 ms have passed since the tap. Less the 200 ms prepare delay that leaves about 2.3 s
		// played, which the screen shows as 0:02.
		assertEquals("0:02", text(R.id.time_current).getText().toString());
	}

	@Test
	public void theButtonsPauseStopAndMoveBetweenStations() {
		shadowOf(radio.getListView()).performItemClick(0);
		idle(500);
		radio.findViewById(R.id.pause).performClick();
		idle(0);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		// While paused the time blinks.
		idle(500);
		// Each half-second phase toggles the view, so 500 ms hides it and the next 500 ms shows it
		// again.
		assertEquals(View.INVISIBLE, text(R.id.time_current).getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, text(R.id.time_current).getVisibility());
		radio.findViewById(R.id.play).performClick();
		idle(500);
		assertEquals(PlaybackState.Playing, service.getState());
		radio.findViewById(R.id.next).performClick();
		idle(500);
		assertEquals("Talk Radio", service.getNowPlayingText());
		// Next from position 0 moves the playlist's current index to 1. The service reports that
		// station's title as its now-playing text.
		assertEquals(1, radio.playlist.getCurrentTrackIndex());
		radio.findViewById(R.id.prev).performClick();
		idle(500);
		assertEquals("News Radio", text(R.id.track_title).getText().toString());
		radio.findViewById(R.id.stop).performClick();
		idle(0);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals("", text(R.id.track_title).getText().toString());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreAppliedAndSaved() {
		shadowOf(radio.getListView()).performItemClick(0);
		idle(500);
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		// clickMenuItem returns whether the screen handled the item, and only the second click is
		// checked for that. Both items must reach the service's playlist and the saved settings.
		assertTrue(shadowOf(radio).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(PlaylistOrder.SHUFFLE, service.getPlaylist().getPlaybackMode());
		assertEquals(PlaylistOrder.SHUFFLE, Radio62679.getSavedPlaybackMode());
		// The repeat mode is kept under the AudioActivity preferences name, stored as the enum's
		// name ALL_TRACKS.
		SharedPreferences prefs = app.getSharedPreferences("com.telvoto.usanewspapers.AudioActivity", 0);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		// All stations play once in the shuffled order, then it starts over.
		for (int i = 0; i < 3; i++) {
			// With repeat all on, three nexts must not run past the end of the shuffled order into
			// a stop.
			radio.findViewById(R.id.next).performClick();
			idle(500);
		}
		assertEquals(PlaybackState.Playing, service.getState());
	}

	/** A long press on a station's row, then a tap on the context menu's entry of that title. */
	@Test
	public void theShuffleAndRepeatBoxesStepThroughTheModes() {
		// Relies on the fresh preferences of each Robolectric run, so the boxes start from
		// SEQUENTIAL and OFF. The shuffle box flips between two modes; the repeat box cycles OFF,
		// ONE_TRACK, ALL_TRACKS and back to OFF.
		View shuffle = radio.findViewById(R.id.indicator_shuffle_box);
		shuffle.performClick();
		assertEquals(PlaylistOrder.SHUFFLE, radio.playlist.getPlaybackMode());
		shuffle.performClick();
		assertEquals(PlaylistOrder.SEQUENTIAL, radio.playlist.getPlaybackMode());
		for (RepeatMode mode : new RepeatMode[] { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF }) {
			radio.findViewById(R.id.indicator_repeat_box).performClick();
			assertEquals(mode, radio.playlist.repeatMode);
		}
	}

	@Test
	public void infoOnAnAssetWhileTheStationListStillLoadsFailsWithoutACrash() {
		// commit writes synchronously, so the recreated screen reads LOADING and acts as if its
		// station list were still being built.
		app.getSharedPreferences("com.telvoto.usanewspapers.Radio62679.PlaylistManager", 0).edit()
			.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		controller.recreate();
		radio = controller.get();
		// Sets an asset item as the pending info target and asks for the info dialog while the
		// list is in that state. The test then passes only if no exception escapes and the pending
		// item is cleared.
		radio.pendingInfoItem = new AudioItem("a.mp3", "A", "", TrackType.ASSET);
		radio.showDialog(Radio62679.ASK_INFO);
		idle(0);
		assertNull(radio.pendingInfoItem);
	}

	private void longPress(int position, String entry) {
		// getChildAt counts visible rows, so it equals the list position only while the list is
		// scrolled to the top.
		radio.getListView().getChildAt(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		// Clicks every entry whose text matches. If none matches, nothing is clicked and only the
		// idle runs.
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItem(i).toString().equals(entry)) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle(0);
	}

	@Test
	public void aLongPressSharesTheStation() {
		longPress(2, "Share");
		Intent share = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is "Listening to ", then the title, a space and the stream URI of the
		// row at position 2.
		assertEquals("Listening to Weather Radio http://radio3.example.com:8000/stream", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAStreamShowsTheStationsNumbersAndSurvivesRecreation() throws Exception {
		// One listener is tuned in to the station.
		InputStream listener = new URL("http://radio2.example.com:8000/stream").openStream();
		// Opening the stream and reading one byte keeps a connection open on the stub server,
		// which then reports one listener.
		listener.read();
		longPress(1, "Station info");
		// The info is fetched over real HTTP on a background thread, with its result posted to the
		// main looper. Each pass sleeps 20 ms so the worker can progress, then idles to deliver
		// the result. At most 500 passes gives about 10 s.
		for (int i = 0; i < 500 && !radio.showingTrackInfo; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		listener.close();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String numbers = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(numbers, numbers.contains("Listeners: 1 (1 unique)"));
		assertTrue(numbers, numbers.contains("Bitrate: 64 kbps"));
		assertEquals("http://radio2.example.com:8000/stream",
			((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

		// The selection is set before recreating, so the check below shows it is restored along
		// with the dialog.
		radio.getListView().setSelection(2);
		controller.recreate();
		radio = controller.get();
		// Lets the recreated screen restore its dialog before it is looked up.
		idle(0);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The restored dialog must show the same numbers without a new fetch, since the listener
		// is already closed.
		assertEquals(numbers, ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
		assertEquals(2, radio.getListView().getSelectedItemPosition());
	}
}
