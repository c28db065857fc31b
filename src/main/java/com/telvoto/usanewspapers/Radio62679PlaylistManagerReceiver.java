/*
 * Applies playlist-manager results to Radio62679. A loaded or expanded playlist becomes the
 * activity's, with repeat off and the activity's playback mode, and is synced to the service and
 * the adapter. It is also handed to the service when the service held no list or the old one. Only
 * a loaded playlist is saved and redraws the now-playing views; a missing saved playlist starts
 * expansion, and an expanding error hides the refresh spinner.
 */
package com.telvoto.usanewspapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Radio62679_PlaylistManager results between onStart and onStop.
 */
public class Radio62679PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio62679 activity;

    public Radio62679PlaylistManagerReceiver (Radio62679 activity) {
        this.activity = activity;
    }

    @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before activity.playlist is replaced, so it compares the service with
                // the old playlist. It is true when the service holds no playlist or a matching
                // one.
                boolean servicePlayingList = (activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                            || activity.audioService.getPlaylist().matches(activity.playlist)));
                // A fresh playlist always starts with repeat off, while the order carries over
                // from the activity's current playback mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistOrder playbackMode = activity.getPlaybackMode();
                Playlist newPlaylist
                    = intent.getParcelableExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST");
                // A broadcast without a playlist extra changes nothing.
                if (newPlaylist != null) {
                    // Assigned before syncServicePlaylist, so inside that method playlist and
                    // newPlaylist are the same object.
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaybackMode(playbackMode);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.updatePlaylistAdapter(activity.getListView());
                    // Only this branch saves; an expanded playlist is not saved by this receiver.
                    activity.savePlaylist();
                    if (servicePlayingList) {
                        // For example, a service holding the old list A, which matched, is handed
                        // the new list B and refreshed; a service playing some other list C keeps
                        // C.
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshState();
                    }
                    activity.updateNowPlayingUi();
                    // Starts the ticker for a paused service, as a Paused state broadcast would.
                    if (activity.audioService != null && activity.isServicePlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.blinkTicker != null) {
                            activity.blinkTicker.start();
                        }
                    }
                }
            } else if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so it falls back to expanding from the resource
                // arrays.
                activity.expandPlaylist();
            } else if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The check is made against the playlist before replacement, as in the loaded
                // branch.
                boolean servicePlayingList = (activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                            || activity.audioService.getPlaylist().matches(
                                    activity.playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistOrder playbackMode = activity.getPlaybackMode();
                Playlist newPlaylist
                    = intent.getParcelableExtra("com.telvoto.usanewspapers.PlaylistManager.extra.PLAYLIST");
                // A broadcast without a playlist extra leaves the activity's playlist and the
                // service as they are.
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaybackMode(playbackMode);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.updatePlaylistAdapter(activity.getListView());
                    if (servicePlayingList) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshState();
                    }
                }
                // The spinner is hidden even when the broadcast carried no playlist.
                activity.hideRefreshProgress();
            } else if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.telvoto.usanewspapers.Radio62679.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.telvoto.usanewspapers.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored, and other error statuses leave the spinner as
                // it is.
                if (status != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING is acted on.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
}
