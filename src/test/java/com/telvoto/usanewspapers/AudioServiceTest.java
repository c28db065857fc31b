/*
 * Robolectric tests of AudioService and SoundboardService playing Radio62679's stations through
 * ShadowMediaPlayer. bind creates the service, hands its binder to a bindService call and gives it
 * the playlist. send and playTrack then deliver start intents as the client activity does, and
 * idle advances the main looper's clock so that preparation, playback and completion take place. A
 * receiver turns each client broadcast into a short string in heard, and assertHeard checks that
 * list in order and then empties it.
 */
package com.telvoto.usanewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String APP = "com.telvoto.usanewspapers.";
	private static final String WAV = "http://www.example.com/audio/bell.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/** What a client hears, in Radio62679's receiver's terms: states, texts, positions, changes, errors. */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * The stations' stream URIs, read from the same array the playlist is built from.
	 */
	private String[] files;
	private Playlist playlist;
	private AudioService service;

	@Before
	public void setUp() {
		// Each station prepares in half a second and, for these tests, ends after ten seconds.
		files = app.getResources().getStringArray(R.array.Radio62679_track_files);
		for (String uri : files) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 500));
		}
		playlist = new PlaylistExpander(app).setRootFolder("Radio62679/radio_playlist_354545_377069_62679")
			.addTracks(app, R.array.Radio62679_track_files, R.array.Radio62679_track_titles,
				R.array.Radio62679_track_descriptions, R.array.Radio62679_track_types)
			.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaybackMode(PlaylistOrder.SEQUENTIAL)
			.setRepeatMode(RepeatMode.OFF).setParentClassName("com.telvoto.usanewspapers.Radio62679").expand();
		// Registered as Radio62679.onStart does; like its receiver, it drops what is not about its playlist.
		IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
		for (String name : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(APP + "broadcast." + name);
		}
		// The filter needs the default category, or broadcasts that carry it would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts about any other playlist are dropped, so heard holds only this
				// playlist's events.
				if (!playlist.matches(service.getPlaylist())) {
					return;
				}
				// The action name after the broadcast prefix picks the entry; TRACK_CHANGED is the
				// only action left for the else branch.
				String action = intent.getAction().substring((APP + "broadcast.").length());
				if (action.equals("STATE_CHANGED")) {
					heard.add(PlaybackState.valueOf(intent.getStringExtra(APP + "extra.STATE")).name());
				} else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
					heard.add("text " + intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT"));
				} else if (action.equals("POSITION_CHANGED")) {
					heard.add("at " + intent.getIntExtra(APP + "extra.SEEK_POSITION", 0));
				} else if (action.equals("ERROR")) {
					heard.add("error " + intent.getStringExtra(APP + "extra.ERROR_MESSAGE"));
				} else {
					heard.add("track changed");
				}
			}
		}, filter);
	}

	/** Binds as Radio62679.onStart does and takes the service from the LocalBinder, as Radio62679PlaybackServiceConnection does. */
	private void bind(Class<? extends AudioService> type) {
		// The same intent both builds the service and binds it, so the shadow can pair the bind
		// with the binder registered below.
		Intent intent = new Intent(APP + "audio.action.START", null, app, type).putExtra(APP + "extra.PLAYER_TYPE", 3);
		AudioService created = Robolectric.buildService(type, intent).create().get();
		// For a bindService with an equal intent, the shadow hands back this binder, so
		// onServiceConnected receives the service created here.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
			created.onBind(intent));
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback is posted to the main looper, and idling runs it, which sets
		// service.
		idle(0);
		// Robolectric records the bind intent as a started service; the system would not start it.
		shadowOf(app).clearStartedServices();
		// Gives the service the playlist and announces the state. The clear afterwards drops those
		// broadcasts, so a test hears only its own actions.
		service.setPlaylist(playlist);
		service.refreshState();
		idle(0);
		heard.clear();
	}

	private Intent intent(String action) {
		return new Intent(action, null, app, service.getClass());
	}

	/** Starts the service, as Radio62679 does, and delivers the intent as the system would. */
	private void send(Intent intent) {
		app.startService(intent);
		// Under Robolectric, startService only records the intent. The recorded copy is passed to
		// onStartCommand by hand, with start id 1 every time.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		idle(0);
	}

	/** Radio62679.playTrack. */
	private void playTrack(int index) {
		playlist.setCurrentTrack(index);
		service.setPlaylist(playlist);
		service.refreshState();
		service.setAutoPlay(false);
		idle(0);
		// Broadcasts from the setup steps above are dropped, so heard starts with the play intent.
		heard.clear();
		send(intent(service.getPlayAction()).putExtra(APP + "extra.TRACK_INDEX", index));
	}

	private void idle(long millis) {
		// idleFor runs the tasks that fall due within millis of fake time, and the idle that
		// follows runs anything they posted for now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertHeard(String... expected) {
		assertEquals(Arrays.asList(expected), heard);
		heard.clear();
	}

	@Test
	public void aTrackThatEndsGivesWayByTheRepeatMode() {
		bind(AudioService.class);
		playTrack(1);
		// Track 1 prepares in 500 ms and plays for 10000, so by 10600 it has ended and sequential
		// order has moved on to track 2.
		idle(10600);
		assertEquals(2, playlist.getCurrentTrackIndex());
		// Track 2 is the last track, so with repeat OFF its end stops playback.
		idle(10500);
		assertEquals(PlaybackState.Stopped, service.getState());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		playTrack(2);
		// Track 2 ends at 10500 ms and track 0 takes another 500 to prepare, so at 11100 the
		// wrapped-around track 0 is playing.
		idle(11100);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		heard.clear();
		idle(10000);
		assertEquals(0, playlist.getCurrentTrackIndex());
		// Track 0 began playing at 11000 ms and ends 10000 ms later, inside the 21100. ONE_TRACK
		// keeps index 0 and prepares that track again, which is heard second to last.
		assertEquals("Preparing", heard.get(heard.size() - 2));
	}

	@Test
	public void aTrackThatCannotPlayIsReportedWithAMessage() {
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
		// Track 0 prepares at once and fails 1500 ms into playback with MEDIA_ERROR_UNKNOWN and
		// extra MEDIA_ERROR_IO. Track 1 throws as soon as its source is set.
		failing.scheduleErrorAtOffset(1500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[0]), failing);
		ShadowMediaPlayer.addException(DataSource.toDataSource(files[1]), new IOException("unreachable"));
		bind(AudioService.class);
		playTrack(0);
		idle(2000);
		// Positions are whole seconds, so 1500 ms of play is heard as at 1 before the stop and the
		// error.
		assertHeard("track changed", "Preparing", "text News Radio", "Playing", "at 1", "Stopped",
			"error Unable to play News Radio.");
		// After an error, the position reads -1.
		assertEquals(-1, service.getPosition());
		playTrack(1);
		// The source that throws never reaches Playing and never reports a position.
		assertHeard("track changed", "Preparing", "text Talk Radio", "Stopped", "error Unable to play Talk Radio.");
	}

	@Test
	public void soundboardPlayWhilePlayingRestartsASeekableTrack() {
		// With no preparation delay, the sound plays at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WAV), new ShadowMediaPlayer.MediaInfo(10000, 0));
		bind(SoundboardService.class);
		send(intent(APP + "soundboard.action.URL").putExtra(APP + "extra.URL", WAV));
		idle(2000);
		// 2000 ms of play reads as 2.
		assertEquals(2, service.getPosition());
		send(intent(service.getPlayAction()));
		// A play intent while a seekable track plays seeks it back to 0 and keeps it playing.
		assertEquals(0, service.getPosition());
		assertTrue(service.isPlaying());
		// A live stream cannot seek, so it plays on.
		playTrack(0);
		idle(2000);
		send(intent(service.getPlayAction()));
		// Track 0 prepared in 500 ms and then played 1500, so it reads 1. The play intent left it
		// there, and no second Preparing was heard.
		assertEquals(1, service.getPosition());
		assertHeard("track changed", "Preparing", "text News Radio", "Playing", "at 1");
	}

	@Test
	public void aPassingLossOfFocusPausesUntilItComesBack() {
		bind(AudioService.class);
		playTrack(0);
		idle(500);
		// This is the listener the service passed with its last focus request. The test calls it
		// directly to stand in for the system.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
			Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		// A client that cleared auto-play, or a lasting loss, keeps it paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		service.setAutoPlay(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// With auto-play off, regaining focus does not resume playback.
		assertTrue(service.isPaused());
		// The play intent resumes playback. A lasting loss then pauses it, and the later gain does
		// not resume it.
		send(intent(service.getPlayAction()));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}
}
