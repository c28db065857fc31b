/*
 * Binds the radio screen to the playback service and brings the two into line. On connect it keeps
 * the service and refreshes the playback controls. If this screen's playlist is the one paused in
 * the service, it starts the paused blink. It then settles whose playlist wins: an empty service
 * takes the screen's list and its saved mode, and a differing one replaces the screen's list and
 * adapter. Only after that, if a first-track request is pending, it restores the list position and
 * scrolls to the current track.
 */
package com.telvoto.usanewspapers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Told when the activity is bound to the playback service; reconciles both playlists.
 */
final class Radio62680PlaybackServiceConnection implements ServiceConnection
{
	final Radio62680 radio;

	Radio62680PlaybackServiceConnection(final Radio62680 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service)
	{
		// The cast holds only for a binder from a service in this process.
		this.radio.audioService = (AudioService) ((LocalBinder) service).getService();
		this.radio.serviceBound = true;
		Radio62680.reloadSavedPlaybackMode();
		this.radio.updatePlaybackUi();

		if (this.radio.audioService != null)
		{
			// The blink starts only when the service holds this screen's playlist and is paused,
			// so the time flashes for a paused track.
			if (this.radio.isCurrentPlaylistPlaying())
			{
				if (this.radio.audioService.getState() == PlaybackState.Paused)
				{
					Radio62680.startPausedBlink(this.radio);
				}
			}
		}

		if ((this.radio.playlist != null) && (this.radio.audioService != null))
		{
			final Playlist servicePlaylist = this.radio.audioService.getPlaylist();

			// An empty or missing service playlist takes ours; a differing one replaces ours.
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
			{
				this.radio.audioService.setPlaylist(this.radio.playlist);
				this.radio.audioService.reload();
				this.radio.audioService
					.setPlaybackMode(Radio62680.getSavedPlaybackMode());
			}
			else
			{
				// Playlists are not equivalent; update our playlist and reload.
				if (this.radio.playlist.isDifferent(servicePlaylist))
				{
					// Take the service's playlist as ours.
					this.radio.playlist = servicePlaylist;
					// The field now points at the service's own list object.
					this.radio.audioService.reload();
					this.radio.audioService
						.setPlaybackMode(Radio62680.getSavedPlaybackMode());
					Radio62680.getSavedPlaybackMode();

					// Update playlist adapter.
					final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.radio
						.getListAdapter();

					if (playlistAdapter != null)
					{
						// The adapter gets the same list object the screen now holds, so the list
						// view and the service show the same tracks.
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
			}

			Radio62680.getSavedPlaybackMode();

			// This runs after the playlist is settled, and only when playFirstTrackPending is set.
			if (this.radio.playFirstTrackPending)
			{
				Radio62680.restoreListPosition(this.radio);
				Radio62680.scrollToCurrentTrack(this.radio);
			}
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName name)
	{
		// Only the flag is cleared; audioService keeps its last reference.
		this.radio.serviceBound = false;
	}
}
