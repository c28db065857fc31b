/*
 * Shows a list of audio tracks with play, pause and stop controls, and drives playback through a
 * bound AudioService. The playlist is built from resource arrays right here, or, when it is
 * expandable, comes from a separate playlist manager service that is asked by intent to load,
 * expand or save it and answers with broadcasts. onStart binds the audio service and registers
 * three receivers, for audio state, ringtone setting and playlist events; onStop undoes each of
 * these. The receivers and connection objects call back into package-private methods such as
 * updatePlaylistAdapter, syncServicePlaylist and updateNowPlayingUi, so the playlist, the service
 * reference and the refresh-spinner flags are shared by every path. Track-info details and several
 * flags survive recreation through the saved Bundle, and long-pressing a row opens a context menu
 * for ringtones, sharing, track info and the download cache.
 */
package com.telvoto.usanewspapers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Clicks on the play, pause and stop buttons, and on any other control that registers this
 * activity, arrive in onClick, which tells them apart by view id.
 */
public class Radio62679 extends SherlockListActivity implements View.OnClickListener {
    private static boolean sAllowStreamActions = true;
    /**
     * Shared by every instance; onCreate asks it for the "button_grid" icon passed to the action
     * bar setup.
     */
    private static ResourceHelper iconFactory = new ResourceHelper();
    /** For the static helpers that read this screen's saved modes. */
    private static Context appContext;
    /**
     * Cached result of reloadSavedPlaybackMode; it stays SEQUENTIAL until that method runs with a
     * non-null appContext.
     */
    private static PlaylistOrder savedPlaybackMode = PlaylistOrder.SEQUENTIAL;
    /**
     * Loaded once in onCreate, then reapplied in onStart and used for the title in share text when
     * nothing better is known.
     */
    int actionBarMode = -1;
    private Radio62679PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop, so no sync keeps running while the screen
     * is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when the SHOW_INFO dialog is created, filled in onPrepareDialog, and read in
     * onSaveInstanceState to capture the dialog's scroll offset.
     */
    private View trackInfoView;
    /**
     * Restored from the Bundle (0 when absent), refreshed from the dialog's scroll view on save,
     * and reset to 0 by prepareTrackInfo when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the rows of the track-info dialog; a null or empty value hides that row's
     * heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Unlike the other info strings this one is not written to the Bundle; populateTrackInfo
     * copies it into the description.
     */
    String trackInfoUrl;
    /**
     * The item whose details are being fetched for the ASK_INFO dialog; it is saved in the Bundle
     * so that a recreated activity knows a request was in flight, and it is cleared when opening
     * an asset fails and in onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * Whichever of the stream, asset or file info tasks onPrepareDialog last started; onDestroy
     * cancels it so its callback does not reach a destroyed activity.
     */
    TrackInfoTask infoLoadTask;
    boolean cacheServiceConnected;
    /**
     * True when the playlist is built by the playlist manager service; it gates saving in onStop
     * and reloading in onRestart, and is saved in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, updatePlaylistAdapter starts track 0 once a playlist and a connected service both
     * exist, then clears the flag so this happens only once.
     */
    boolean needsInitialScroll;
    /**
     * Set when the activity is handing over state for a configuration change and cleared in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state captured on save or restore and applied once in onResume, after which it
     * is dropped so a later resume does not jump back.
     */
    private Parcelable savedListState;
    /**
     * Null whenever the menu lacks a refresh item, either because the menu has not been built yet
     * or because needsRefreshAction was false when it was built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu shows it
     * once the refresh item is available.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable and saved in the Bundle.
     */
    private boolean needsRefreshAction;
    
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * shown instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Set and cleared by the playback connection object; nearly every playback path checks it for
     * null first, because binding finishes asynchronously after onStart.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Together with bindRequested this keeps onStart and playTrack from binding twice; onStop
     * resets both after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags gate both adding the ringtone, notification and alarm entries to the
     * context menu and acting on them when chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses between wiring the share action provider and removing the share item from the
     * options menu.
     */
    private boolean shareEnabled = false;
    boolean showTimeNext = false;

    /**
     * Whether the track-info dialog is on screen; saved in the Bundle, and together with
     * pendingInfoItem it forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so that onCreate
     * can put it back after recreation.
     */
    String statusText;
    /**
     * Cached title view; onStop and playTrack set it to null, and updateNowPlayingUi rewrites the
     * title only while it is null, so clearing it is what forces the next title refresh.
     */
    private TextView trackTitleText;
    /**
     * Its drawables are detached in onDestroy.
     */
    private ImageView backgroundImage;
    /**
     * The buttons are looked up lazily and may be absent from the layout, so every use tests for
     * null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Offset added to list positions to get playlist indexes.
    private int listOffset;
    /**
     * Found lazily by setElapsedTime; updateNowPlayingUi also posts progressRunnable on it, so
     * nothing is posted while it is null.
     */
    TextView currentTimeText;
    /**
     * Dropped in onStop together with the title view.
     */
    SeekBar seekBar;
    /** Use this to communicate with [@link AudioService]. */
    private ServiceConnection audioConnection = new Radio62679PlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new Radio62679CacheServiceConnection(this);
    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so each start and
     * stop pair keeps at most one registration.
     */
    private Radio62679AudioServiceReceiver audioServiceReceiver;
    private Radio62679SetRingtoneReceiver ringtoneReceiver;
    /**
     * Null until it is built in onCreate or delivered by the playlist manager; many actions show
     * an error toast or do nothing while it is null.
     */
    Playlist playlist;
    CacheStore cacheStore;
    /**
     * Bound to the main thread; onPrepareDialog posts error runnables through it so they run after
     * dialog preparation has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Started by startPausedBlink while the service is paused on this playlist.
     */
    BlinkTicker blinkTicker = new BlinkTicker(new Radio62679BlinkRunnable(this));
    /**
     * Posted on the seek bar, or on the time text when there is none, with a one-second delay
     * while the service is playing.
     */
    Runnable progressRunnable = new Radio62679ProgressUpdater(this);

    /**
     * Sets up the controls, restores saved fields, then either builds the playlist directly or
     * asks the playlist manager for it; a playlist built here is shown at once, while a loaded one
     * arrives later by broadcast.
     */
    @Override
    public void onCreate (Bundle state) {
        super.onCreate(state);
        setContentView(com.telvoto.usanewspapers.R.layout.audio_list);
        // The controls layout is chosen at run time by inflating it into the stub; an inflation
        // result of null hides the stub instead.
        ViewStub stub = (ViewStub) findViewById(com.telvoto.usanewspapers.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.telvoto.usanewspapers.R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking the stub's,
            // so lookups by that id still work.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = controls.findViewById(com.telvoto.usanewspapers.R.id.track_title);
                if (titleView != null) {
                    try {
                        titleView.setTextColor(ColorUtils.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color.
                    }
                }
            }
        }
        // Each button is looked up only if not already known and wired only if found, so a layout
        // without one of them still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.telvoto.usanewspapers.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.telvoto.usanewspapers.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.telvoto.usanewspapers.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        Analytics.init(this);
        // -1 means the mode has not been loaded yet.
        if (actionBarMode == -1) {
            // The mode comes from ActionBarHelper, which reads it with this activity as context.
            actionBarMode = ActionBarHelper.loadMode(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false, iconFactory.getIcon(this, "button_grid"));
            ActionBarHelper.applyMode(actionBar, actionBarMode);
        }
        ListView listView = getListView();
        // Long-pressing a row now triggers onCreateContextMenu and, on selection,
        // onContextItemSelected.
        registerForContextMenu(listView);

        View frosting = findViewById(com.telvoto.usanewspapers.R.id.background_frosting);
        if (frosting != null) {
            // BACKGROUND_COLOR has alpha 0x7f, that is 127 of 255, so the dark gray overlay is
            // about half opaque.
            frosting.setBackgroundColor(BACKGROUND_COLOR);
        }
        boolean trackInfoPending;
        // A null state means a fresh start: no track info is pending and the fields keep their
        // defaults.
        if (state != null) {
            showingTrackInfo = state.getBoolean(TRACK_INFO_VISIBLE);
            pendingInfoItem = state.getParcelable(PENDING_INFO_AUDIO_ITEM);
            // The flag is true when an info fetch was in flight or the info dialog was showing;
            // either case changes the load below.
            trackInfoPending = pendingInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(STATUS_TEXT);
            if (statusText != null) {
                // Puts the last title back into the controls before any service connection exists.
                setTrackTitle(statusText);
            }
            refreshPending = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        needsInitialScroll = false;
        // When the manager is neither loading nor expanding, the playlist must be obtained now;
        // otherwise its broadcast will deliver it.
        if (!Radio62679_PlaylistManager.isLoadingOrExpanding(this)) {
            // We don't have an expanded playlist yet, and we'll need to load
            // it (or create it) now.
            playlistExpandable = Playlist.isExpandable(this, 
                    com.telvoto.usanewspapers.R.array.Radio62679_track_types, 
                    com.telvoto.usanewspapers.R.array.Radio62679_track_files);
            // Worked case: with the info dialog showing or an info fetch pending, the maximum age
            // passed is 0 instead of one day, so the load request does not accept a day-old saved
            // playlist.
            if (playlistExpandable) {
                needsRefreshAction = true;
                // A saved playlist is reused for up to a day.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // under the root folder. While playlist and audioService are still null here,
                // getPlaybackMode gives SEQUENTIAL.
                playlist = new PlaylistExpander(this)
                .setRootFolder("Radio62679/radio_playlist_354545_377069_62679")
                .addTracks(this,
                        com.telvoto.usanewspapers.R.array.Radio62679_track_files,
                        com.telvoto.usanewspapers.R.array.Radio62679_track_titles,
                        com.telvoto.usanewspapers.R.array.Radio62679_track_descriptions,
                        com.telvoto.usanewspapers.R.array.Radio62679_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaybackMode(getPlaybackMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setParentClassName(getClass().getName())
                        .expand();
                // The playlist now exists, so the list adapter can be created right away.
                updatePlaylistAdapter(listView);
            }
        } else {
            // We are loading the expanded playlist in the background.
            if (state == null) {
                // Only a fresh start recomputes these; after recreation the values restored from
                // the Bundle are kept.
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
                        com.telvoto.usanewspapers.R.array.Radio62679_track_types, 
                                com.telvoto.usanewspapers.R.array.Radio62679_track_files);
            }
            // A spinner is shown only while expanding; a plain load in progress shows none.
            if (Radio62679_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Use stream volume...
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Static helpers such as reloadSavedPlaybackMode read preferences through this application
        // context, which outlives the activity.
        appContext = getApplicationContext();

        LifecycleTracker.onCreate();
        AppInitializer.init(this);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAgeMillis is passed as
     * the oldest saved copy to accept, so 0 requests that no earlier saved copy be reused. The
     * outcome arrives as one of the PlaylistManager broadcasts that the receiver registered in
     * onStart listens for.
     */
    private void requestPlaylistLoad (long maxAgeMillis) {
        Intent serviceIntent;
        serviceIntent = new Intent("com.telvoto.usanewspapers.Radio62679.PlaylistManager.action.LOAD", null,
                this, Radio62679_PlaylistManager.class);
        serviceIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME",
        "Radio62679_playlist.json");
        serviceIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the ListView
     * keeps one adapter. The scroll position saved by saveListPosition is then reapplied: index 5
     * with top -12 shows row 5 with its top edge 12 pixels above the list's top. Without a saved
     * position both values default to 0.
     */
    void updatePlaylistAdapter (ListView listView) {
        // Now that we (probably) have a playlist, let's show it.
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        com.telvoto.usanewspapers.R.layout.audio_list_row_radio62679));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                int listTop = prefs.getInt(LIST_TOP, 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Needs both a playlist and a connected service; otherwise the flag stays set for a
            // later call.
            if (needsInitialScroll && playlist != null && audioService != null) {
                playTrack(0);
                needsInitialScroll = false;
            }
        }
    }

    @Override
        public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(com.telvoto.usanewspapers.R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem =
            menu.findItem(com.telvoto.usanewspapers.R.id.share);
            if (shareItem != null) {
                // The cast assumes the share item's action provider is this ShareActionProvider
                // class; the intent is built from the current track at menu creation time.
                ShareActionProvider actionProvider =
                    (ShareActionProvider)shareItem.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                Intent intent = buildShareIntent();
                actionProvider.setShareIntent(intent);
            }
        } else {
            menu.removeItem(com.telvoto.usanewspapers.R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu);
        // The refresh item is remembered so showRefreshProgress and hideRefreshProgress can swap
        // its action view later.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(com.telvoto.usanewspapers.R.id.refresh);
            // A spinner requested before the menu existed is shown now that the item exists.
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.telvoto.usanewspapers.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
        public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
        public boolean onOptionsItemSelected (MenuItem menuItem) {
        boolean handled = false;
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case com.telvoto.usanewspapers.R.id.share: {
                startActivity(buildShareIntent());
                handled = true;
                break;
            }
            case com.telvoto.usanewspapers.R.id.shuffle_mode_on: {
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                break;
            }
            case com.telvoto.usanewspapers.R.id.shuffle_mode_off: {
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case com.telvoto.usanewspapers.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case com.telvoto.usanewspapers.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case com.telvoto.usanewspapers.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case com.telvoto.usanewspapers.R.id.refresh: {
                // The list position is saved first so updatePlaylistAdapter can put the list back
                // where it was when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio62679");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case com.telvoto.usanewspapers.R.id.goto_current_track: {
                Toast.makeText(this, com.telvoto.usanewspapers.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case com.telvoto.usanewspapers.R.id.stop: {
                if (audioService != null) {
                    // The stop action is sent to the running service's own class, so the intent
                    // reaches the same service instance.
                    startService(new Intent(audioService.getStopAction(), null,
                    Radio62679.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        // Evaluation stops at the first handler that accepts the item, so the superclass sees only
        // items neither this switch nor ActionBarHelper took.
        return handled || ActionBarHelper.handleItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String TRACK_INFO_VISIBLE = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for pendingInfoItem; it is written only when an item is pending, so onCreate reads null
     * otherwise.
     */
    private static final String PENDING_INFO_AUDIO_ITEM = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * ARGB color for the frosting overlay behind the list.
     */
    private static final int BACKGROUND_COLOR = 0x7f333333;

    @Override
        public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in the field, in case the activity resumes without being recreated.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, savedListState);
        if (pendingInfoItem != null) {
            outState.putParcelable(PENDING_INFO_AUDIO_ITEM, pendingInfoItem);
        }
        outState.putBoolean(TRACK_INFO_VISIBLE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
        protected void onRestoreInstanceState (Bundle state) {
        super.onRestoreInstanceState(state);
        savedListState = state.getParcelable(LIST_STATE);
    }

    /**
     * LIST_STATE is a Bundle key, while LIST_INDEX and LIST_TOP are keys in this activity's
     * private preferences.
     */
    private static final String LIST_STATE = "listState";
    private static final String LIST_INDEX = "listIndex";
    private static final String LIST_TOP = "listTop";

    @Override
        protected void onPause () {
        LifecycleTracker.recordPause();
        LifecycleTracker.flushPending();
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
        protected void onResume () {
        super.onResume();
        // Restore scroll position, etc.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleTracker.onResume(this);
    }

    /**
     * Records the first visible row and the pixel offset of its top edge, 0 for an empty list and
     * negative when the row is partly scrolled off. It also stores the playlist's playback state
     * name and current index, which restoreListPosition reads back; commit writes synchronously.
     */
    private void saveListPosition () {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstListItem = getListView().getChildAt(0);
        int listTop = 0;
        if (firstListItem != null) {
            listTop = firstListItem.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listIndex);
                editor.putInt(LIST_TOP, listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                }
                editor.commit();
            }
        }
    }
    /**
     * Ids passed to showDialog; the platform creates each dialog once in onCreateDialog and calls
     * onPrepareDialog on every show.
     */
    private static final int NETWORK_DIALOG = 0;
    static final int SHOW_INFO = 2;
    static final int ASK_INFO = 3;

    @Override
        protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {
            case NETWORK_DIALOG: {
                    dialog = DialogHelper.createDialog(this);
                    break;
                 }

            case SHOW_INFO: {
                    // Inflated without a parent because the AlertDialog supplies the container.
                    trackInfoView = LayoutInflater.from(this).inflate(com.telvoto.usanewspapers.R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
                        .setTitle(com.telvoto.usanewspapers.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new DialogCancelListener(this))
                        .create();
                    break;
                 }

            case ASK_INFO: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(com.telvoto.usanewspapers.R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new TaskCancelListener(this));
                    break;
                 }

            default: {
                         dialog = super.onCreateDialog(id);
                     }
        }

        return dialog;
    }

    @Override
        protected void onPrepareDialog (final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // The title always shows, falling back to the no-title string when it is null or
                // empty.
                TextView text = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(com.telvoto.usanewspapers.R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, shoutcast and description rows each follow one rule:
                // with a non-empty value, heading, divider and text are all shown; otherwise all
                // three are hidden.
                View label = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.artist_line);
                text = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.album_heading);
                line = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.album_line);
                text = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.year_heading);
                line = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.year_line);
                text = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.shoutcast_line);
                text = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.description_heading);
                line = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.description_line);
                text = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scrollView = trackInfoView.findViewById(com.telvoto.usanewspapers.R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the newly set description text
                            // has been laid out.
                            scrollView.post(new ScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ASK_INFO) {
            // The callback objects receive both this activity and the item, so they can report the
            // result for the right track.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.getType().isStream()) {
                    pendingInfoItem = item;
                    Radio62679StreamInfoCallback streamInfoCallback
                        = new Radio62679StreamInfoCallback(this, item);
                    StreamInfoTask streamInfoTask
                        = new StreamInfoTask(streamInfoCallback);
                    infoLoadTask = streamInfoTask;
                    streamInfoTask.execute(item.getUri());
                } else {
                    pendingInfoItem = item;
                    Radio62679TrackInfoCallback trackInfoCallback = new Radio62679TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        infoLoadTask = assetInfoTask;
                        try {
                            // Asset paths are opened through the asset manager, so the root folder
                            // must be prefixed as below.
                            String audioFilePath = item.getUri();
                            // Asset paths are relative to the root folder: root "R" and uri
                            // "a.mp3" give "R/a.mp3". A null or empty root, as while the playlist
                            // still loads, leaves the uri unchanged.
                            String rootFolder = playlist != null ? playlist.getRootFolder() : null;
                            if (rootFolder != null && !"".equals(rootFolder)) {
                                audioFilePath = rootFolder + "/" + audioFilePath;
                            }
                            assetInfoTask.execute(getAssets().openFd(audioFilePath));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // cleared so nothing waits on them, and the error runnable is posted
                            // instead of running during dialog preparation.
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask;
                        fileInfoTask = new FileInfoTask(trackInfoCallback);
                        infoLoadTask = fileInfoTask;
                        fileInfoTask.execute(item.getUri());
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so an error runnable is posted
                // and the case is logged.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == NETWORK_DIALOG) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches this one; prev and next use it to choose between the service and the local playlist.
     */
    final boolean isServicePlayingPlaylist () {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The share text is chosen in order. With a current service track it is the now-playing text,
     * unless that equals the no-track string, formatted with listening_to, followed by a space and
     * the URI when the item allows sharing it. Without one, the local playlist's current item is
     * described. If the result is still empty, the action bar title is used.
     */
    private Intent buildShareIntent () {
        String msg = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(com.telvoto.usanewspapers.R.string.no_track))) {
                msg = getString(com.telvoto.usanewspapers.R.string.listening_to, title);
            }
            AudioItem playlistItem = audioService.getCurrentItem();
            if (playlistItem != null) {
                if (playlistItem.shouldShareUri()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + playlistItem.getUri();
                }
            }

        } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
            msg = describeItem(playlist.getCurrentItem());
        }
        if (msg.length() == 0) {
            String title = ActionBarHelper.getTitle(this, actionBarMode); 
            msg = getString(com.telvoto.usanewspapers.R.string.listening_to, title);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        return intent;
    }

    /**
     * Swaps the refresh item for a spinner. If the menu does not exist yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress () {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(com.telvoto.usanewspapers.R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            // The menu item hasn't been created yet.
            refreshPending = true;
        }
    }

    /**
     * Also clears any remembered request, so a spinner asked for before the menu existed is
     * dropped.
     */
    final void hideRefreshProgress () {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is rewritten only while
     * the title view is not yet cached. A position of -1 is shown as 0:00. While playing,
     * progressRunnable is posted one second later on the time text.
     */
    final void updateNowPlayingUi () {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Show current track in title bar...
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Current time...
                int secs = audioService.getPosition();
                if (secs != -1) {
                    setElapsedTime(TimeFormat.format(secs));
                } else {
                    setElapsedTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeText != null) {
                    currentTimeText.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setElapsedTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the whole playlist to the playlist manager to be written to the same file that
     * requestPlaylistLoad reads.
     */
    final void savePlaylist () {
        Intent intent;
        intent = new Intent("com.telvoto.usanewspapers.Radio62679.PlaylistManager.action.SAVE", null,
                this, Radio62679_PlaylistManager.class);
        intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME",
        "Radio62679_playlist.json");
        intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Builds a playlist that carries only root folder, modes and parent class, then sends it with
     * the resource ids of the four track arrays, so the manager fills the tracks in, expands and
     * saves the result. A null build result means no request is sent: a toast is shown and the
     * adapter is refreshed with the current playlist.
     */
    final void expandPlaylist () {
        Intent intent;
        intent = new Intent("com.telvoto.usanewspapers.Radio62679.PlaylistManager.action.EXPAND", null,
                this, Radio62679_PlaylistManager.class);
        PlaylistOrder playbackMode = getPlaybackMode();
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist pl = expander
            .setRootFolder("Radio62679/radio_playlist_354545_377069_62679")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaybackMode(playbackMode)
            .setRepeatMode(RepeatMode.OFF)
            .setParentClassName(Radio62679.this.getClass().getName())
            .expand();
        if (pl != null) {
            intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST", pl);
            // Normally, pl is empty at this point, so we include resource IDs
            // for the track info arrays.
            intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILES_RES_ID",
                com.telvoto.usanewspapers.R.array.Radio62679_track_files);
            intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.TITLES_RES_ID",
                com.telvoto.usanewspapers.R.array.Radio62679_track_titles);
            intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.telvoto.usanewspapers.R.array.Radio62679_track_descriptions);
            intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.telvoto.usanewspapers.R.array.Radio62679_track_types);
            intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME",
            "Radio62679_playlist.json");
            intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner appears right away; the manager's broadcast handling is then left to
            // hide it.
            showRefreshProgress();
        } else {
            Toast.makeText(this, com.telvoto.usanewspapers.R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updatePlaylistAdapter(getListView());
        }
    }

    /**
     * Precedence: the local playlist's mode, then the connected service's, then SEQUENTIAL.
     */
    final PlaylistOrder getPlaybackMode () {
        PlaylistOrder playbackMode = null;
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.getPlaybackMode();
            } else if (audioService != null) {
                playbackMode = audioService.getPlaybackMode();
            } else {
                playbackMode = PlaylistOrder.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    @Override
        protected void onStart () {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.setMode(getSupportActionBar(), actionBarMode);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.telvoto.usanewspapers.audio.action.START", null,
                    this, AudioService.class);
            // The player type is passed as the raw int the service reads.
            intent.putExtra("com.telvoto.usanewspapers.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Listen for playback change events...
            IntentFilter filter = new IntentFilter("com.telvoto.usanewspapers.broadcast.STATE_CHANGED");
            filter.addAction("com.telvoto.usanewspapers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telvoto.usanewspapers.broadcast.POSITION_CHANGED");
            filter.addAction("com.telvoto.usanewspapers.broadcast.TRACK_CHANGED");
            filter.addAction("com.telvoto.usanewspapers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio62679AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listen for setting-ringtone change events...
            IntentFilter filter = new IntentFilter("com.telvoto.usanewspapers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.usanewspapers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio62679SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Listen for playlist events (like playlist loaded)...
            IntentFilter filter = new IntentFilter("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio62679PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();

        Analytics.trackScreen(this, "Radio");
    }

    @Override
        protected void onStop () {
        super.onStop();
        if (playlistExpandable && Radio62679_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
            // If not already saved, save playlist to make it persistent.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop();
        Analytics.end(this);
    }

    /**
     * Builds the listening_to message for one item. Example: title Song, artist A, no album, year
     * 1999 gives Song (A, 1999). The URI is appended after a space when the item allows sharing
     * it. With no title the URI alone is used, and with neither an empty string is formatted.
     */
    private String describeItem (AudioItem item) {
        String text;
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(com.telvoto.usanewspapers.R.string.listening_to, text);
    }

    /**
     * Setting a sound requires mounted external storage, a playlist and a valid index; stream
     * items are refused, and so is a ringtone on a device with no phone radio. Otherwise
     * SetRingtoneService gets the item, root folder and type, and reports back through the
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setSound (int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isStream()) {
                        Toast.makeText(this,
                                getString(com.telvoto.usanewspapers.R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean noPhone = telephony != null
                                && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    com.telvoto.usanewspapers.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.telvoto.usanewspapers.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.telvoto.usanewspapers.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getRootFolder());
                            intent.putExtra("com.telvoto.usanewspapers.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, com.telvoto.usanewspapers.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.telvoto.usanewspapers.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.telvoto.usanewspapers.R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel (int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(com.telvoto.usanewspapers.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(com.telvoto.usanewspapers.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(com.telvoto.usanewspapers.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * The mode is applied to both the local playlist and the service's playlist, which can be
     * separate objects. It is stored by name under PLAYLIST_MODE in the preferences file that
     * reloadSavedPlaybackMode reads, and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode (PlaylistOrder mode, String message) {
        if (playlist != null) {
            playlist.setPlaybackMode(mode);
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaybackMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.telvoto.usanewspapers.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applied to the service as well as the local playlist, stored by name under REPEAT_MODE, with
     * a toast only for a non-empty message.
     */
    private void setRepeatMode (RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.telvoto.usanewspapers.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible whenever both exist. Pause shows only when playing
     * is true and the service is on this playlist, so playback of another playlist shows play.
     */
    void updatePlayPauseButtons (boolean playing) {
        boolean showPause;
        if (playing && isServicePlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.telvoto.usanewspapers.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.telvoto.usanewspapers.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cached means the cache service is connected, the URI is non-empty and a file exists at the
     * path the service maps it to.
     */
    boolean isCached (String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Marks the track current in the local playlist, then, if the adapter has a row at that index
     * and the service is connected, hands the service this playlist with autoplay off and sends a
     * play intent carrying the index. Clearing the title view lets the title be rewritten; when
     * not bound, the play intent is also used to bind.
     */
    void playTrack (int index) {
        if (playlist != null) {
            playlist.setCurrentTrack(index);
        }
        if (getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshState();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telvoto.usanewspapers.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * currently playing track selected if the service's playlist matches.
     */
    void syncServicePlaylist (Playlist newPlaylist) {
        // Nothing happens without a connected service and a new playlist. When the service has no
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist is this activity's own object, the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing some other playlist keeps it; the new one is not handed
                    // over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentTrackIndex();
                    // The service's index is trusted only if its item is the item being played;
                    // otherwise the item is searched in the new playlist, first as an item, then
                    // by URI. Example: the service is at index 3, but the same track now sits at
                    // 5, so 5 is chosen.
                    if (trackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current track
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentTrack(trackIndex);
                    }
                }
                // Copying the state keeps play and pause correct after the swap.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshState();
        }
    }

    /**
     * Finds the time view on first use; if the layout has none, the text is simply dropped.
     */
    void setElapsedTime (String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(com.telvoto.usanewspapers.R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * The text is stored before the view lookup so it is saved in the Bundle even without a title
     * view.
     */
    void setTrackTitle (String title) {
        this.statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(com.telvoto.usanewspapers.R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.telvoto.usanewspapers.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshState();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Passes the playlist's current index, which may be -1 when none is selected;
                    // 0 is used only when there is no playlist.
                    intent.putExtra("com.telvoto.usanewspapers.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentTrackIndex() : 0);
                    intent.putExtra("com.telvoto.usanewspapers.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.trackEvent("Radio", "Play", "Radio62679");
                }
            } else if (id == com.telvoto.usanewspapers.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.telvoto.usanewspapers.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.telvoto.usanewspapers.R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.telvoto.usanewspapers.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.telvoto.usanewspapers.R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(TrackChangeCause.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.telvoto.usanewspapers.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.telvoto.usanewspapers.R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle always returns
                // to SEQUENTIAL from it.
                if (getPlaybackMode() == PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(PlaylistOrder.SHUFFLE, "Shuffle is on.");
                } else {
                    setShuffleMode(PlaylistOrder.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == com.telvoto.usanewspapers.R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(com.telvoto.usanewspapers.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(com.telvoto.usanewspapers.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(com.telvoto.usanewspapers.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected (android.view.MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            int index = listOffset + itemId;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        setSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        setSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                String text = describeItem(selected);
                                String message = text.length() == 0
                                        ? getString(com.telvoto.usanewspapers.R.string.listening_to,
                                        ActionBarHelper.getTitle(this, actionBarMode)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        com.telvoto.usanewspapers.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, com.telvoto.usanewspapers.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.getType().isStream();
                            pendingInfoItem = selected;
                            // The dialog's onPrepareDialog reads pendingInfoItem and starts the
                            // fetch.
                            showDialog(ASK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        // Only cacheable, non-stream items are downloaded. When the cache service
                        // is not connected, a DOWNLOAD intent asks it to start and fetch the item
                        // with AUTOPLAY set.
                        if (selected != null && selected.isCacheable() && !selected.getType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.telvoto.usanewspapers.AudioCache.action.DOWNLOAD",
                                        null, this, AudioCacheService.class);
                                intent.putExtra("com.telvoto.usanewspapers.extra.FROM_URI", selected.getUri());
                                intent.putExtra("com.telvoto.usanewspapers.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio62679");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isCacheable() && !selected.getType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.getUri(), false, false);
                                // This break leaves the switch, skipping the intent fallback;
                                // handled is still set to true.
                                break;
                            }
                            Intent intent = new Intent("com.telvoto.usanewspapers.AudioCache.action.DOWNLOAD",
                                    null, this, AudioCacheService.class);
                            intent.putExtra("com.telvoto.usanewspapers.extra.FROM_URI", selected.getUri());
                            intent.putExtra("com.telvoto.usanewspapers.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the connected cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    Analytics.trackEvent("Radio", "Play", "Radio62679");
                    break;
                case 15:
                    playTrack(index);
                    Analytics.trackEvent("Radio", "Play", "Radio62679");
                    break;
                case 16:
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.refreshState();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.refreshState();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // For the playing track the player is released before its saved progress is
                    // reset; other tracks only have their progress reset, which needs the cache
                    // service. The rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.refreshState();
                            audioService.setAutoPlay(false);
                            audioService.release();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getEntry(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getEntry(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                // This break skips the DELETE intent used when the cache service
                                // is not connected.
                                audioCacheService.deleteCached(selected.getUri());
                                break;
                            }
                            Intent intent = new Intent("com.telvoto.usanewspapers.AudioCache.action.DELETE",
                                    null, this, AudioCacheService.class);
                            intent.putExtra("com.telvoto.usanewspapers.extra.FROM_URI", selected.getUri());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        com.telvoto.usanewspapers.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.telvoto.usanewspapers.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                menu.add(1, info.position, 0, com.telvoto.usanewspapers.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, info.position, 0,
                        com.telvoto.usanewspapers.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, info.position, 0,
                        com.telvoto.usanewspapers.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, info.position, 0, com.telvoto.usanewspapers.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onDestroy () {
        LifecycleTracker.onDestroyed();
        super.onDestroy();
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick (ListView listView, View view, int position, long id) {
        int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Radio", "Play", "Radio62679");
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Radio62679_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance () {
        // The flag is set before the superclass result is returned; onPause clears it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Delegates to TimeFormat, the same formatter updateNowPlayingUi uses.
     */
    static String formatTime (int seconds) {
        return TimeFormat.format(seconds);
    }

    /**
     * Re-reads the shuffle mode that setShuffleMode saved, for getSavedPlaybackMode.
     */
    static void reloadSavedPlaybackMode () {
        // Before any onCreate has set appContext the cached value is kept. Enum valueOf throws
        // IllegalArgumentException if the stored name matches no PlaylistOrder constant.
        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences("com.telvoto.usanewspapers.AudioActivity",
                    MODE_PRIVATE);
            savedPlaybackMode = PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name()));
        }
    }

    static PlaylistOrder getSavedPlaybackMode () {
        // Preferences are read again on every call, so a change made by setShuffleMode is seen at
        // once.
        reloadSavedPlaybackMode();
        return savedPlaybackMode;
    }

    /**
     * All seven strings are cleared, including the URL that is never saved in the Bundle; the
     * scroll offset is left to prepareTrackInfo.
     */
    static void clearTrackInfo (Radio62679 radio) {
        radio.trackInfoTitle = null;
        radio.trackInfoArtist = null;
        radio.trackInfoAlbum = null;
        radio.trackInfoYear = null;
        radio.trackInfoShoutcast = null;
        radio.trackInfoUrl = null;
        radio.trackInfoDescription = null;
    }

    /**
     * New track info is shown from the top of the dialog.
     */
    static void prepareTrackInfo (Radio62679 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The dialog's description row shows the item's URL.
     */
    static void populateTrackInfo (Radio62679 radio) {
        radio.trackInfoDescription = radio.trackInfoUrl;
    }

    /**
     * The service is paused on this playlist: the time text blinks, as a Paused broadcast makes
     * it.
     */
    static void startPausedBlink (Radio62679 radio) {
        if (radio.blinkTicker != null) {
            radio.blinkTicker.start();
        }
    }

    /**
     * Makes the track saved by saveListPosition current again.
     */
    static void restoreListPosition (Radio62679 radio) {
        // Without a saved value the default -1 is not a valid index, so the current track stays as
        // it was.
        int track = radio.getPreferences(MODE_PRIVATE).getInt("currentTrack", -1);
        if (radio.playlist != null && radio.playlist.isValidIndex(track)) {
            radio.playlist.setCurrentTrack(track);
        }
    }

    /**
     * Subtracting listOffset turns the playlist index into a list position; with offset 0, track 7
     * selects row 7.
     */
    static void scrollToCurrentTrack (Radio62679 radio) {
        if (radio.playlist != null && radio.playlist.isValidIndex(radio.playlist.getCurrentTrackIndex())) {
            radio.getListView().setSelection(radio.playlist.getCurrentTrackIndex() - radio.listOffset);
        }
    }

    static void handleCacheDisconnect (Radio62679 radio) {
        // With the service cleared, isCached reports false and the download and delete actions
        // fall back to intents.
        radio.audioCacheService = null;
    }

    /**
     * A cached item is kept available while its file is in the cache.
     */
    static boolean isItemProtected (Radio62679 radio, String uri) {
        return radio.isCached(uri);
    }
}
