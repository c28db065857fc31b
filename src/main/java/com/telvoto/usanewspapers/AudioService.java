/*
 * A bound and started service that drives one AudioPlayer at a time through the states Stopped,
 * Preparing, Playing and Paused. Requests arrive as start intents or as direct calls after
 * binding. Each track change releases the old player, sets currentItem, takes the audio focus and
 * prepares a new player. onPrepared then moves to Playing, goes to the foreground and posts a
 * one-second position ticker on the main looper. Every setState is copied into the playlist and
 * broadcast, and the protected on-hooks let a subclass follow each step.
 */
package com.telvoto.usanewspapers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The app's playback service. Clients bind to it (action audio.action.START), hand it a playlist
 * with setPlaylist and start it with its play, pause, stop, next and previous actions; play takes
 * the track index in extra TRACK_INDEX. It plays a stream or a file by its URI and an asset from
 * under the playlist's root folder through MediaPlayer, and at the end of a track moves on by the
 * playlist's repeat and shuffle modes. It broadcasts STATE_CHANGED (STATE, PLAYER_TYPE),
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (SEEK_POSITION in seconds, once a second while
 * playing), TRACK_CHANGED and ERROR (ERROR_MESSAGE), and shows an ongoing notification while it
 * plays.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION = "com.telvoto.usanewspapers.audio.action.";
	private static final String BROADCAST = "com.telvoto.usanewspapers.broadcast.";
	private static final String EXTRA = "com.telvoto.usanewspapers.extra.";
	private static final String CHANNEL_ID = "playback";

	/**
	 * Read by the focus and player callbacks; change it only through setState, so the playlist and
	 * the clients stay in step.
	 */
	PlaybackState state = PlaybackState.Stopped;
	/**
	 * Null while stopped; a new one is made for each track.
	 */
	AudioPlayer player;
	AudioFocusState audioFocus = AudioFocusState.NoFocus;
	AudioFocusHelper audioFocusHelper;
	private Playlist playlist;
	/** The track the player is on, from the playlist or from a URL request. */
	private AudioItem currentItem;
	/** Whether playback paused by a passing loss of the audio focus resumes when the focus comes back. */
	private boolean autoPlay;
	/**
	 * Sent back in every STATE_CHANGED; a bind or a play request replaces it, and it keeps its
	 * value when the extra is missing.
	 */
	private int playerType;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reschedules itself every second until pause or releasePlayer removes it.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			// -1 is broadcast while no player is prepared.
			int position = getPosition();
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
			onPositionChanged(TimeFormat.format(position), position);
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		// Notification channels exist from API 26 on; older versions build notifications without
		// one.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				processPlayRequest(intent);
			} else if (getPauseAction().equals(action)) {
				processPauseRequest(true);
			} else if (getStopAction().equals(action)) {
				processStopRequest();
			} else if (getNextAction().equals(action)) {
				processSkipRequest();
			} else if (getPreviousAction().equals(action)) {
				processRewindRequest();
			}
		}
		// NOT_STICKY: if the process is killed, the system does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		giveUpAudioFocus();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/** Skipping is moving to the next track. */
	public String getSkipAction() {
		// Same action string as getNextAction, so it also ends in processSkipRequest.
		return ACTION + "NEXT";
	}

	/** Rewinding is moving back to the previous track. */
	public String getRewindAction() {
		// Same action string as getPreviousAction, so it also ends in processRewindRequest.
		return ACTION + "PREVIOUS";
	}

	/**
	 * Plays the playlist's track at extra TRACK_INDEX; without one, the track the player is on, or
	 * when stopped the playlist's current track. A paused track resumes, the track already playing
	 * or preparing carries on, any other starts.
	 */
	void processPlayRequest(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		// -1 means no index. e.g. while playing, a request with no index keeps item as currentItem
		// and, since it is the same track, does nothing; with index 5 the playlist moves there and
		// that track plays.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		AudioItem item = currentItem;
		if (playlist != null && (index != -1 || state == PlaybackState.Stopped)) {
			// An invalid index is ignored, and the playlist's current track is used instead.
			if (playlist.isValidIndex(index)) {
				playlist.setCurrentTrack(index);
			}
			item = playlist.getCurrentItem();
		}
		// With no playlist and no track yet, there is nothing to play.
		if (item == null) {
			return;
		}
		if (state == PlaybackState.Stopped || !AudioItem.isSame(item, currentItem)) {
			play(item);
		} else if (state == PlaybackState.Paused) {
			// The focus is asked for again because the pause may have followed a loss of it.
			tryToGetAudioFocus();
			playPrepared();
		}
	}

	/** Pauses playback; unless stayPaused, it resumes when a lost audio focus comes back. */
	void processPauseRequest(boolean stayPaused) {
		if (state == PlaybackState.Playing) {
			player.pause();
			handler.removeCallbacks(positionTicker);
			// true also removes the ongoing notification.
			stopForeground(true);
			setState(PlaybackState.Paused);
			// e.g. a passing focus loss calls this with false, so autoPlay becomes true and
			// onGainedAudioFocus resumes; the pause action passes true, so nothing resumes by
			// itself.
			autoPlay = !stayPaused;
			onPlaybackPaused();
		}
	}

	void processSkipRequest() {
		if (playlist != null) {
			changeTrack(playlist.moveToNext(TrackChangeCause.MANUAL));
		}
	}

	void processRewindRequest() {
		if (playlist != null) {
			changeTrack(playlist.moveToPrevious());
		}
	}

	void processStopRequest() {
		release();
		giveUpAudioFocus();
		onPlaybackStopped();
		// stopSelf ends the started service, but a bound client keeps it alive until it unbinds.
		stopSelf();
	}

	/** Plays the audio file at the URL in extra URL, outside the playlist. */
	void processUrlRequest(Intent intent) {
		String url = intent.getStringExtra(EXTRA + "URL");
		if (url != null) {
			// The URL doubles as the title, so the notification and the now-playing text show it.
			play(new AudioItem(url, url, "", TrackType.FILE));
		}
	}

	/** After a move in the playlist: plays the new track unless stopped; false stops. */
	private void changeTrack(boolean moved) {
		// A false from the move stops playback, e.g. when the playlist gives no next or previous
		// track.
		if (!moved) {
			processStopRequest();
		} else if (state == PlaybackState.Stopped) {
			setCurrentItem(playlist.getCurrentItem());
		} else {
			play(playlist.getCurrentItem());
		}
	}

	private void play(AudioItem item) {
		// The old player is released first, so two never play at once and its ticker stops.
		releasePlayer();
		setCurrentItem(item);
		// Clears any error notification left by an earlier failure.
		notificationManager().cancel(getNotificationId());
		tryToGetAudioFocus();
		// isStream decides whether the new player allows seeking.
		player = new AudioPlayer(this, item.getType().isStream());
		setState(PlaybackState.Preparing);
		sendNowPlayingText();
		try {
			if (item.isAsset()) {
				String path = item.getUri();
				// Assets need a playlist, whose root folder prefixes the path; e.g. root stations
				// and URI a.mp3 open stations/a.mp3.
				String rootFolder = playlist.getRootFolder();
				if (!TextUtils.isEmpty(rootFolder)) {
					path = rootFolder + "/" + path;
				}
				player.prepare(getAssets().openFd(path));
			} else {
				player.prepare(item.getUri());
			}
		} catch (IOException e) {
			// A failed open stops the service and reports the error instead of staying in
			// Preparing.
			fail();
		}
	}

	private void setCurrentItem(AudioItem item) {
		// Compared by URI, so playing the same track again sends no TRACK_CHANGED.
		boolean changed = !AudioItem.isSame(item, currentItem);
		currentItem = item;
		if (changed) {
			sendBroadcast(broadcast("TRACK_CHANGED"));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		playPrepared();
	}

	/**
	 * Used both after preparation and to resume from Paused; the notification goes up before the
	 * player starts.
	 */
	private void playPrepared() {
		setState(PlaybackState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	void startPlayer() {
		player.start();
		// Removing first keeps a resume from leaving two tickers running.
		handler.removeCallbacks(positionTicker);
		handler.postDelayed(positionTicker, 1000);
		onPlaybackStarted();
	}

	/** At the end of a playlist track, the next one by the playlist's modes; otherwise playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// A track started by a URL request is not the playlist's current item, so playback stops
		// after it.
		if (playlist != null && AudioItem.isSame(playlist.getCurrentItem(), currentItem)
			&& playlist.moveToNext(TrackChangeCause.COMPLETED)) {
			play(playlist.getCurrentItem());
		} else {
			processStopRequest();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
		// well.
		return true;
	}

	/** Stops, then tells the clients and the notification area that the track could not play. */
	private void fail() {
		String message = getString(R.string.audio_error, getNowPlayingText());
		processStopRequest();
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
		// Posted under id 3, apart from the ongoing id 4, so the stopForeground above does not
		// remove it; the next play cancels it.
		notificationManager().notify(getNotificationId(), buildNotification(message, false));
	}

	/** Releases the player; playback ends and the current track stays. */
	void release() {
		releasePlayer();
		stopForeground(true);
		// Skips a second Stopped broadcast when already stopped.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
			// The hook runs only when a player existed.
			onPlayerReleased();
		}
	}

	void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.setPlaybackState(state);
		}
		sendState();
		onStatusChanged(state.name());
	}

	/** Broadcasts the state and the now-playing text again, so a client catches up. */
	void refreshState() {
		sendState();
		sendNowPlayingText();
	}

	/** While nothing plays, the playlist's current track becomes the service's; then refreshState. */
	void reload() {
		if (state == PlaybackState.Stopped && playlist != null) {
			setCurrentItem(playlist.getCurrentItem());
		}
		refreshState();
	}

	private void sendState() {
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
			.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void sendNowPlayingText() {
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private Intent broadcast(String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/** Shows the text in the ongoing notification, which keeps the service in the foreground. */
	void updateNotification(String text) {
		// startForeground with the same id replaces the shown notification's text in place.
		startForeground(getOngoingNotificationId(), buildNotification(text, true));
	}

	@SuppressWarnings("deprecation")
	private Notification buildNotification(String text, boolean ongoing) {
		// From API 26 on, the channel made in onCreate is required; older versions use the
		// deprecated constructor, which takes no channel.
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
			? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		return builder.setSmallIcon(R.drawable.audio_notification).setContentTitle(getString(R.string.app_name))
			.setContentText(text).setOngoing(ongoing).build();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/** The id of the notification of an error. */
	int getNotificationId() {
		return 3;
	}

	/** The id of the ongoing notification while playing. */
	int getOngoingNotificationId() {
		return 4;
	}

	void tryToGetAudioFocus() {
		// Skipped when the focus is already held; a refusal leaves NoFocus, and playback goes on
		// anyway.
		if (audioFocus != AudioFocusState.Focused && audioFocusHelper != null
			&& audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			audioFocus = AudioFocusState.Focused;
		}
	}

	private void giveUpAudioFocus() {
		// The state changes only when AudioManager confirms that the focus was given up.
		if (audioFocus == AudioFocusState.Focused && audioFocusHelper.abandonFocus()) {
			audioFocus = AudioFocusState.NoFocus;
		}
	}

	void onGainedAudioFocus() {
		audioFocus = AudioFocusState.Focused;
		// Resumes only a pause caused by a passing loss; autoPlay is cleared either way, so a
		// later gain does not resume.
		if (autoPlay && state == PlaybackState.Paused) {
			playPrepared();
		}
		autoPlay = false;
	}

	/** A passing loss pauses until the focus comes back; a lasting one pauses for good. */
	void onLostAudioFocus(boolean passing) {
		audioFocus = AudioFocusState.NoFocus;
		processPauseRequest(!passing);
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** Called with each new state's name. */
	protected void onStatusChanged(String status) {
	}

	/** Called once a second while playing, with the position as text and in seconds. */
	protected void onPositionChanged(String time, long seconds) {
	}

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlayerReleased() {
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** True when the current track is a live stream. */
	boolean isStreaming() {
		return currentItem != null && currentItem.getType().isStream();
	}

	/** The position in whole seconds, or -1 when no track is ready. */
	int getPosition() {
		// e.g. 83500 ms gives 83 through integer division.
		return player != null && player.isPrepared() ? player.getCurrentPosition() / 1000 : -1;
	}

	boolean hasCurrentTrack() {
		return currentItem != null;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title, or its URI when it has none; empty without a track. */
	String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		// A null or empty title falls back to the URI.
		return TextUtils.isEmpty(currentItem.getTitle()) ? currentItem.getUri() : currentItem.getTitle();
	}

	String getTitle() {
		return currentItem != null ? currentItem.getTitle() : "";
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		// Leaves the current track as it is; reload or a play request picks up the new list.
		this.playlist = playlist;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	PlaylistOrder getPlaybackMode() {
		// Without a playlist, the mode reads as SEQUENTIAL.
		return playlist != null ? playlist.getPlaybackMode() : PlaylistOrder.SEQUENTIAL;
	}

	void setPlaybackMode(PlaylistOrder mode) {
		if (playlist != null) {
			playlist.setPlaybackMode(mode);
		}
	}
}
