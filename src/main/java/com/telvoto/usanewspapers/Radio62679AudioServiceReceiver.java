/*
 * Turns playback-service broadcasts into changes to Radio62679's views. A state change sets the
 * play/pause buttons, the seek bar, the elapsed time and the pause blink, then redraws the list. A
 * position change moves the seek bar and the time text, while text changes and errors set the
 * title. The code reads and writes the activity's package fields directly and null-checks each
 * view before use, because the activity's lifecycle can clear them between broadcasts.
 */
package com.telvoto.usanewspapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Registered in onStart and unregistered in onStop. Mirrors AudioService broadcasts onto the
 * activity's views.
 */
public class Radio62679AudioServiceReceiver extends BroadcastReceiver {
    /**
     * This is the activity that registered the receiver; every update below goes to its fields.
     */
    final Radio62679 activity;

    public Radio62679AudioServiceReceiver (Radio62679 activity) {
        this.activity = activity;
    }

        @Override public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about any other playlist are dropped, so playback started elsewhere does
            // not change this screen.
            if (!activity.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.telvoto.usanewspapers.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.telvoto.usanewspapers.extra.STATE");
                intent.getIntExtra("com.telvoto.usanewspapers.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // senders must always include a valid name.
                switch (PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // audioService stays null until the playback connection sets it, so the
                        // title is only refreshed once the service is bound.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Buttons show the playing form (true) for Preparing and Playing, and the
                        // paused form (false) for Paused and Stopped.
                        activity.updatePlayPauseButtons(true);
                        // The ticker runs only while Paused. Every other state stops it and leaves
                        // the time text visible.
                        if (activity.blinkTicker != null && activity.currentTimeText != null) {
                            activity.blinkTicker.stop();
                            activity.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            // A track being prepared starts from the beginning, so the seek bar
                            // and time reset to 0 and "0:00" before any position broadcast
                            // arrives.
                            activity.seekBar.setProgress(0);
                        }
                        activity.setElapsedTime("0:00");
                        break;
                    case Playing:
                        // Playing redraws the whole now-playing area, not just the title that
                        // Preparing sets.
                        activity.updateNowPlayingUi();
                        activity.updatePlayPauseButtons(true);
                        if (activity.blinkTicker != null && activity.currentTimeText != null) {
                            activity.blinkTicker.stop();
                            activity.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.blinkTicker != null) {
                            // Only the ticker starts here; Radio62679BlinkRunnable toggles the
                            // time text on each tick, so visibility is left to it.
                            activity.blinkTicker.start();
                        }
                        break;
                    case Stopped:
                        // Looked up again because onStop nulls seekBar.
                        if (activity.seekBar == null) {
                            // findViewById returns null when the view is not in the current
                            // layout, hence the second check.
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setElapsedTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.blinkTicker != null && activity.currentTimeText != null) {
                            activity.blinkTicker.stop();
                            activity.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it already shows the no_track
                        // placeholder.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            // An empty title here means the NOW_PLAYING_TEXT branch also blanks
                            // later text while stopped.
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so the row indicators follow the service.
                BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
             } else if ("com.telvoto.usanewspapers.broadcast.POSITION_CHANGED".equals(action)) {
                 // The same position extra drives the seek bar and the time text, defaulting to 0
                 // when absent.
                 if (activity.seekBar != null) {
                     final int seekPosition
                         = intent.getIntExtra("com.telvoto.usanewspapers.extra.SEEK_POSITION", 0);
                     activity.seekBar.setProgress(seekPosition);
                     activity.setElapsedTime(TimeFormat.format(seekPosition));
                 } else {
                     activity.setElapsedTime(TimeFormat.format(intent
                                 .getIntExtra("com.telvoto.usanewspapers.extra.SEEK_POSITION", 0)));
                 }
             } else if ("com.telvoto.usanewspapers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                 String message = intent.getStringExtra(
                         "com.telvoto.usanewspapers.extra.NOW_PLAYING_TEXT");
                 // Empty text becomes the no_track placeholder. While stopped with a real title
                 // showing, the text is blanked, matching the Stopped case.
                 if (message == null || message.length() == 0) {
                     // A null or empty text gives the no_track string, so the title is never left
                     // blank by an empty broadcast.
                     message = activity.getString(R.string.no_track);
                 } else if (activity.audioService != null
                         && activity.audioService.getState()
                         == PlaybackState.Stopped
                         && activity.statusText != null
                         && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                     // For example, text arriving after Stopped, while the title shows a station
                     // name, becomes "" instead of that text; if the title already shows no_track,
                     // the text goes through.
                     message = "";
                 }
                 activity.setTrackTitle(message);
             } else if ("com.telvoto.usanewspapers.broadcast.TRACK_CHANGED".equals(action)
                     || "com.telvoto.usanewspapers.broadcast.ERROR".equals(action)) {
                 if ("com.telvoto.usanewspapers.broadcast.TRACK_CHANGED".equals(action)) {
                     // Nothing to update when the track changes.
                 } else {
                     String errorMessage
                         = intent.getStringExtra("com.telvoto.usanewspapers.extra.ERROR_MESSAGE");
                     // A null message leaves the current title in place.
                     if (errorMessage != null) {
                         // An error message replaces the title for the listener to see; later text
                         // or state broadcasts overwrite it.
                         activity.setTrackTitle(errorMessage);
                     }
                 }
             }
        }
}
