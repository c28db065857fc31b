/*
 * Tests the Radio62680 screen, whose four stations come from a playlist file that
 * Radio62680_PlaylistManager expands into stations and saves as Radio62680_playlist.json. Requests
 * the screen queues go either to the shared AudioService or to a freshly built manager whose
 * onHandleIntent runs right on the test thread. step hands over one request at a time and records
 * its action in handled. This lets a test stop just before the manager's EXPAND
 * (stepUntilExpanding) and see the refresh spinner while the expansion is still pending. Opening
 * the screen is kept out of setUp so a test can open it a second time over the saved file.
 */
package com.telvoto.usanewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
public class Radio62680Test {

	/**
	 * Prefix of the manager's actions. The tests append LOAD or EXPAND to it to compare against
	 * what step recorded.
	 */
	private static final String MANAGER = "com.telvoto.usanewspapers.Radio62680.PlaylistManager.action.";
	/** Its stations once the playlist file's entry is expanded into the two it lists. */
	private static final String STATIONS = "Sports Radio, Evening Radio, Business Report Radio, Night Shift Radio";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The actions of the services' intents handed over so far. */
	private final List<String> handled = new ArrayList<String>();
	private StationServer server;
	private AudioService service;
	private ActivityController<Radio62680> controller;
	private Radio62680 radio;

	@Before
	public void setUp() throws Exception {
		server = StationServer.start(new File("stubs/www")).useAsProxy();
		// Registers radio4 to radio7. List positions 0 to 3 play them in that order, so position 3
		// is radio7 and position 2 is radio6.
		for (int n = 4; n <= 7; n++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio" + n + ".example.com:8000/stream"),
				new ShadowMediaPlayer.MediaInfo(3600000, 200));
		}
		// The system's part: the bind gives the running AudioService's binder.
		Intent bind = new Intent("com.telvoto.usanewspapers.audio.action.START", null, app, AudioService.class);
		// The same wiring as in Radio62679Test: one created, unstarted service whose binder
		// answers every bind to AudioService.
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the screen from the launcher, as a user does. */
	private void open() {
		// The screen is started from the launcher's recorded intent, just as a user's tap would
		// start it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home.getListView()).performItemClick(Arrays.asList(HomeActivity.SCREENS).indexOf(Radio62680.class));
		controller = Robolectric.buildActivity(Radio62680.class, shadowOf(home).getNextStartedActivity()).setup();
		radio = controller.get();
	}

	/** Hands the next service request the screen made to its service, as the system would. */
	private boolean step() {
		// Idles first so that requests posted by the screen are already queued when the queue is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return false;
		}
		handled.add(intent.getAction());
		if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
			service.onStartCommand(intent, 0, 1);
		} else {
			// Any intent not meant for AudioService is treated as a manager request. Each one gets
			// a new manager instance and is handled synchronously, so the saved file and status
			// are in place as soon as step returns.
			Robolectric.buildIntentService(Radio62680_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private void idle(long millis) {
		// Hands over requests until none are left, then advances the clock.
		while (step()) {
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the requests up to the manager's EXPAND, which is then waiting. */
	private void stepUntilExpanding() {
		// peekNextStartedService leaves the head queued, so EXPAND stays pending when the loop
		// ends. EXPAND must be queued before the queue runs dry, because the peek then gives null.
		while (!shadowOf(app).peekNextStartedService().getAction().equals(MANAGER + "EXPAND")) {
			step();
		}
	}

	/** The refresh item shows the spinner (its action view) in the action bar. */
	private boolean spinning() {
		// Only while the refresh item's action view is the progress bar does the id resolve to a
		// ProgressBar; a null or any other view fails the instanceof.
		return radio.getWindow().getDecorView().findViewById(R.id.refresh) instanceof ProgressBar;
	}

	private String titles() {
		ListAdapter adapter = radio.getListView().getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Joins the titles with ", " so the result compares directly with STATIONS.
			titles.append(i == 0 ? "" : ", ").append(((AudioItem) adapter.getItem(i)).getTitle());
		}
		return titles.toString();
	}

	@Test
	public void firstStartExpandsTheStationsFileWithTheSpinnerAndSavesThem() {
		open();
		stepUntilExpanding();
		// On a first start there is no saved file, so the manager is asked to EXPAND, and the
		// spinner shows until that request is handled.
		assertTrue(spinning());
		idle(0);
		assertFalse(spinning());
		assertEquals(STATIONS, titles());
		assertTrue(new File(app.getFilesDir(), "Radio62680_playlist.json").isFile());
		assertEquals(PlaylistStatus.SAVED, Radio62680_PlaylistManager.readStatus(radio));
	}

	@Test
	public void aSecondStartWithinADayLoadsTheSavedFile() {
		open();
		idle(0);
		// Tears the first screen down completely before the second start. Clearing handled leaves
		// only the second start's requests to check.
		controller.pause().stop().destroy();
		handled.clear();
		open();
		idle(0);
		assertEquals(STATIONS, titles());
		// The file saved by the first start is recent enough to load, so the manager gets LOAD and
		// never EXPAND.
		assertTrue(handled.toString(), handled.contains(MANAGER + "LOAD") && !handled.contains(MANAGER + "EXPAND"));
		assertFalse(spinning());
	}

	@Test
	public void aStationPlaysWithTheTitleAndButtonsFollowing() {
		open();
		idle(0);
		// Position 3 is Night Shift Radio on radio7, as the asserted URI shows.
		shadowOf(radio.getListView()).performItemClick(3);
		idle(500);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("http://radio7.example.com:8000/stream", service.getCurrentItem().getUri());
		assertEquals("Night Shift Radio", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		radio.findViewById(R.id.pause).performClick();
		idle(0);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleRepeatAndRefreshWork() {
		open();
		idle(0);
		shadowOf(radio.getListView()).performItemClick(0);
		idle(500);
		// Refresh queues a new EXPAND even though a saved file exists, and the spinner comes back
		// until it is handled.
		assertTrue(shadowOf(radio).clickMenuItem(R.id.refresh));
		stepUntilExpanding();
		assertTrue(spinning());
		idle(0);
		assertFalse(spinning());
		assertEquals(STATIONS, titles());
		assertEquals(PlaylistStatus.SAVED, Radio62680_PlaylistManager.readStatus(radio));
		// The service plays the refreshed list.
		assertTrue(radio.playlist.matches(service.getPlaylist()));

		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(PlaylistOrder.SHUFFLE, service.getPlaylist().getPlaybackMode());
		assertEquals(PlaylistOrder.SHUFFLE, Radio62680.getSavedPlaybackMode());
		assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		// Every station plays once in the shuffled order, then it starts over.
		for (int i = 0; i < 4; i++) {
			// Four nexts cover all four stations. With repeat all, the order starts over and
			// playback keeps going.
			radio.findViewById(R.id.next).performClick();
			idle(500);
		}
		assertEquals(PlaybackState.Playing, service.getState());
		// The boxes step on from the modes the menu set.
		radio.findViewById(R.id.indicator_shuffle_box).performClick();
		// The boxes step from the state the menu set, not from their defaults: shuffle goes from
		// SHUFFLE to SEQUENTIAL, and repeat goes from ALL_TRACKS to OFF.
		radio.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistOrder.SEQUENTIAL, service.getPlaylist().getPlaybackMode());
		assertEquals(RepeatMode.OFF, service.getPlaylist().repeatMode);
	}

	@Test
	public void aStreamsTrackInfoShowsTheStationsLiveNumbers() throws Exception {
		open();
		idle(0);
		// Two listeners are tuned in to Business Report Radio.
		InputStream one = new URL("http://radio6.example.com:8000/stream").openStream();
		InputStream two = new URL("http://radio6.example.com:8000/stream").openStream();
		one.read();
		two.read();
		idle(100);
		// Row 2 is Business Report Radio on radio6, the stream both connections hold open.
		radio.getListView().getChildAt(2).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// For this station "Station info" is the context menu's first entry.
		assertEquals("Station info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// The same poll as in Radio62679Test, capped at 200 passes of 20 ms, about 4 s.
		for (int i = 0; i < 200 && !radio.showingTrackInfo; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		one.close();
		two.close();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String numbers = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(numbers, numbers.contains("Listeners: 2 (1 unique)"));
		assertTrue(numbers, numbers.contains("Peak listeners: 2"));
		assertTrue(numbers, numbers.contains("Bitrate: 64 kbps"));
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Business Report"));
	}
}
