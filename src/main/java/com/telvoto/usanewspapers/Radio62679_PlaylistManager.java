/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and checks its age. EXPAND fills a playlist with tracks from four string-array
 * resources and can save the result, and SAVE writes a playlist to a file. Each step records its
 * stage through setStatus, which keeps it in a volatile field and also in a private preferences
 * file, so the static helpers can report the stage without a service instance. Results go out as
 * broadcasts, and every error broadcast carries the current status, so setStatus must run before
 * broadcastError.
 */
package com.telvoto.usanewspapers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio62679_PlaylistManager extends
        IntentService {

    /**
     * Volatile because these fields are shared between the worker thread (onHandleIntent) and the
     * main thread (onStartCommand, onDestroy).
     */
    private volatile PlaylistFile   playlistFile;
    /**
     * Builder for an EXPAND job; it stays set after the job ends, so LOAD's cancellation check and
     * onDestroy also consult the expander of an earlier expansion.
     */
    private volatile PlaylistExpander    expander;
    /**
     * Set by a CANCEL intent in onStartCommand and read on the worker thread; nothing in this
     * class sets it back to false, so once set, later LOAD and EXPAND jobs in this instance report
     * cancellation.
     */
    private volatile boolean        cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and broadcastError read
     * this copy, while the static helpers read the persisted one.
     */
    private volatile PlaylistStatus      status  =   PlaylistStatus.UNKNOWN;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Radio62679_PlaylistManager() {
        super("Radio62679_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loads and is fresh; otherwise returns null and
     * leaves the reason in the status. A cancelled or failed load returns null without changing
     * the status, so it stays LOADING as set by the caller.
     */
    private final Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist playlist   =   null;

        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel this load
        // from the main thread.
        playlistFile =  new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the load, so time spent reading the file is not counted in its age.
                final long nowMillis    =   System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxAgeMillis of one day (86,400,000 ms) and a file stamped 25
                    // hours earlier, fileAge is 90,000,000, above the limit, so the status becomes
                    // STALE and null is returned.
                    final long fileAge  =   nowMillis - (playlistFile.timestamp);
                    // A maxAgeMillis of zero or below turns the age check off; a negative age
                    // means a timestamp later than now, which also counts as stale.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist    =   playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component holding a context can call it,
     * even while the service is not running. Returns UNKNOWN when nothing has been stored. The
     * stored value outlives the service and stays at whatever was last written until the next
     * setStatus.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {

        PlaylistStatus   readStatus  =   PlaylistStatus.UNKNOWN;
        // Must name the same preferences file as setStatus, or the two would read and write
        // different files.
        final SharedPreferences prefs   =   context.getSharedPreferences("com.telvoto.usanewspapers.Radio62679.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String    status  =   prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored text must be the name of a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException otherwise, for example after a constant is renamed.
                readStatus  =   PlaylistStatus.valueOf(status);
            }
        }
        return readStatus;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the filename, or an ERROR
     * broadcast with ERROR_SAVING when the input is missing or the write throws. Called from both
     * the SAVE and the EXPAND paths.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename are all rejected before any file
        // work.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Needed on the EXPAND path, where the status is still EXPANDED when this is reached;
            // on the SAVE path it repeats the value already stored.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier load task in the field, so onDestroy sees this save and, with
            // the status at SAVING, leaves it running.
            playlistFile =   new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // Status is stored before the broadcast, so a receiver that calls readStatus
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent =   new Intent();
                    intent.setAction("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // write the status to the shared preferences.
    private void setStatus (PlaylistStatus newStatus) {
        // The volatile field is updated first so the main thread sees the new value in onDestroy;
        // commit then writes the name synchronously on the worker thread.
        status  =   newStatus;

        final SharedPreferences prefs   =   getSharedPreferences("com.telvoto.usanewspapers.Radio62679.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor  editor  =   prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers store the error status first;
     * filename and playlistId are added only when non-null, and receivers must allow for either
     * being absent.
     */
    private void broadcastError (String filename, String playlistId) {
        final Intent    errorIntent =   new Intent();
        errorIntent.setAction("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.STATUS",     status.name());
        if (filename != null) {
            errorIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME",   filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Like the two helpers below, decides from the persisted status only, never from a running
     * instance.
     */
    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus   status  =   readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * True for LOADING or EXPANDING, false for every other status, UNKNOWN included.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus   status  =   readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING or EXPANDING. During an EXPAND with save-after-expand, the stored value
     * passes through EXPANDED between the two, so this is briefly false.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus   status  =   readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /*
         * Cancel an unfinished load unless a save is in progress, and cancel
         * an unfinished expansion.
         */
        if (status != PlaylistStatus.SAVING) {
            // A pending or running task is cancelled by setting its state directly; the check is
            // skipped while SAVING, so a save in progress is not interrupted.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state  =   TaskState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is unfinished, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Work done on the worker thread:
     * 
     * <ul>
     *      <li>Loading a playlist, dispatching a "playlist loaded" or
     *          "playlist not loaded" broadcast</li>
     *      <li>Expanding a playlist, dispatching a "playlist expanded"
     *          broadcast and optionally saving it</li>
     *      <li>Saving a playlist, dispatching a "playlist saved" broadcast</li>
     * </ul>
     * 
     * Failures and cancellations are reported with an error broadcast that
     * carries the current status.
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers one intent at a time on its worker thread, so jobs never overlap;
        // a null intent is ignored.
        if (intent != null) {
            final String    action  =   intent.getAction();
            if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist from its file
                final String    filename    =   intent.getStringExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age defaults to one day.
                final long      maxAge      =   intent.getLongExtra("com.telvoto.usanewspapers.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is reported as ERROR_LOADING with no load attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist  playlist    =   loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING when the flag is set or either task reports
                    // cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // no playlist was loaded; report the current status
                        final Intent    broadcastIntent    =   new Intent();
                        // Sent for stale, missing and unreadable files alike; the STATUS extra
                        // tells the receiver which, e.g. STALE or NOT_FOUND.
                        broadcastIntent.setAction("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Include the extras that contain the status and the filename
                        broadcastIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.STATUS",    status.name());
                        broadcastIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME",  filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // The loaded playlist travels as a Parcelable extra with its filename; the
                        // stored status stays FRESH.
                        if (playlist != null) {
                            final Intent    broadcastIntent    =   new Intent();
                            broadcastIntent.setAction("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Include the extras that contain the filename and the playlist
                            broadcastIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST", playlist);
                            broadcastIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.action.EXPAND".equals(action)) {
                // Stored before the extras are read, so isExpanding is already true while the
                // input is checked.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist
                Playlist    playlist    =   intent.getParcelableExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST");
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept before expansion so the error broadcasts below can name the playlist
                    // after playlist is replaced by the result or by null.
                    final String    playlistId      =   playlist.getId();
                    // All four array resource ids must be supplied: a missing extra defaults to 0,
                    // and getStringArray throws Resources.NotFoundException for an id it cannot
                    // find.
                    final int       filesId         =   intent.getIntExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILES_RES_ID",         0);
                    final int       titlesId        =   intent.getIntExtra("com.telvoto.usanewspapers.PlaylistManager.extra.TITLES_RES_ID",        0);
                    final int       descriptionsId  =   intent.getIntExtra("com.telvoto.usanewspapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  0);
                    final int       trackTypesId    =   intent.getIntExtra("com.telvoto.usanewspapers.PlaylistManager.extra.TRACK_TYPES_RES_ID",   0);
                    final String    filename        =   intent.getStringExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded here, so a null filename passes; example:
                    // filename absent and flag true gives saveAfterExpand true, and savePlaylist
                    // later reports ERROR_SAVING after EXPANDED.
                    final boolean   saveAfterExpand =   !"".equals(filename) &&
                            intent.getBooleanExtra("com.telvoto.usanewspapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel already flagged skips expansion; playlist is cleared so the success
                    // branch below is skipped, and the final error branch is skipped too because
                    // cancelled is true.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist    =   null;
                    } else if (playlist != null) {
                        final Resources res     =   getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while the worker thread builds the tracks.
                            expander    =   new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                final String[]  files           =   res.getStringArray(filesId);
                                final String[]  titles          =   res.getStringArray(titlesId);
                                final String[]  descriptions    =   res.getStringArray(descriptionsId);   
                                final String[]  trackTypes      =   res.getStringArray(trackTypesId);   

                                // Builds a new playlist from the input's id, name, title, author,
                                // description and image URL plus the four track arrays, and
                                // replaces the input with it.
                                playlist    =   expander.withTitle(playlist.getTitle()).
                                    withAuthor(playlist.getAuthor()).withDescription(playlist.getDescription()).
                                    withImageUrl(playlist.getImageUrl()).withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        } else {
                            // Without resources no expanded playlist exists, so the success branch
                            // below is not taken.
                            playlist    =   null;
                        }
                    } 

                    // A cancelled expander takes precedence over whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        // Check explicitly if the expand was cancelled and act accordingly
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null){
                        // EXPANDED is stored and broadcast before any save, so listeners get the
                        // expanded playlist even if the following save fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent    broadcastIntent =   new Intent();
                            broadcastIntent.setAction("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Include the extras that contain the playlist
                            broadcastIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST", playlist);
                            // also include the playlistId
                            broadcastIntent.putExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                            sendBroadcast(broadcastIntent);
                        }
                        // The save reuses this intent's filename and sends its own SAVED or ERROR
                        // broadcast.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // Expanding the playlist failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when expansion produced no playlist and no cancel was flagged.
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.action.SAVE".equals(action)) {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                // SAVING is already stored above; savePlaylist checks the playlist and filename
                // itself.
                final Playlist  playlist    =   intent.getParcelableExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST");
                final String    filename    =   intent.getStringExtra("com.telvoto.usanewspapers.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);    
            } else if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before IntentService queues the intent,
        // so a CANCEL acts at once instead of waiting behind the job on the worker thread.
        if (intent != null) {
            final String    action  =   intent.getAction();
            // The CANCEL branch in onHandleIntent does nothing because the work happens here; a
            // running load or expansion sees the flag or its task's cancelled state when it next
            // checks.
            if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.action.CANCEL".equals(action)) {
                // Flag the cancellation so that running work discards its results
                cancelled   =   true;
                if (playlistFile != null) {
                    // Marks whichever task the field holds, load or save, unlike onDestroy, which
                    // spares a save.
                    playlistFile.state  =   TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without an id does not wait for other start requests; stopping the
                // service runs onDestroy.
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
