/*
 * Reconciles each playlist item's cache record with connectivity and playback on a background
 * thread, then refreshes the list on the UI thread if anything changed. doInBackground reads the
 * shared radio fields and marks cached items unavailable unless Wi-Fi is up and the item is
 * protected. When a playback service exists, it also starts downloads for QUEUED streamable remote
 * items if cellular use is allowed, and writes PLAYING, STREAMING, PAUSED or STOPPED so only the
 * service's current item shows as active. Its Boolean result tells onPostExecute whether to notify
 * the adapter.
 */
package com.telvoto.usanewspapers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask
{
	/**
	 * Must be assigned before execute(); every method reads it without a null check.
	 */
	Radio62679 radio;

	@Override
	protected Object doInBackground(Object... params)
	{
		boolean changed = false;

		if ((this.radio.playlist != null)
			&& (this.radio.audioCacheService != null))
		{
			final boolean wifiConnected = ConnectivityChecks.isWifiConnected();
			final boolean cellularAllowed = ConnectivityChecks
				.isCellularAllowed();

			if (this.radio.audioService != null)
			{
				// When the service holds another playlist, no item here counts as active: PLAYING
				// and STREAMING entries are stopped and the final state block is skipped.
				final boolean samePlaylist = this.radio.playlist
					.matches(this.radio.audioService.getPlaylist());
				AudioItem currentItem = null;

				if (samePlaylist)
				{
					currentItem = this.radio.audioService.getCurrentItem();
				}
				else
				{
					currentItem = AudioItem.empty();
				}

				// One list for the whole pass, though the UI thread may replace the field meanwhile.
				final Playlist playlist = this.radio.playlist;
				final int playlistSize = playlist.size();

				// isCancelled is checked before each item, so a cancel ends the pass between
				// items; AsyncTask then skips onPostExecute.
				for (int index = 0; (index < playlistSize)
					&& !isCancelled(); ++index)
				{
					final AudioItem item = playlist.getItem(index);

					if (item != null)
					{
						final String itemId = item.getId();
						final boolean isCurrentItem = item
							.isSameAs(currentItem);

						if (this.radio.audioCacheService.hasItem(itemId))
						{
							final CacheItem cacheItem = this.radio.audioCacheService
								.getItem(itemId);

							if (cacheItem.isCached())
							{
								// Protection only counts on Wi-Fi: off Wi-Fi every cached item in
								// the list is marked unavailable, on Wi-Fi only unprotected ones
								// are.
								final boolean protect = wifiConnected
									&& Radio62679.isItemProtected(this.radio, itemId);

								if (!protect)
								{
									this.radio.audioCacheService
										.setAvailable(itemId, false);
									changed = true;
								}
							}

							final CacheState cacheState = cacheItem.getState();

							if (cellularAllowed
								&& (cacheState == CacheState.QUEUED))
							{
								if (item.isStreamable()
									&& !item.getSource().isLocal())
								{
									this.radio.audioCacheService.download(item
										.getId(), false, false);
								}
							}
							else
								if ((cacheState == CacheState.PLAYING)
									|| (cacheState == CacheState.STREAMING))
								{
									// Clears a stale active state: an entry still PLAYING or
									// STREAMING that is not the service's current item becomes
									// STOPPED.
									if (!samePlaylist
										|| !isCurrentItem)
									{
										this.radio.audioCacheService.setStatus(
											itemId, CacheState.STOPPED);

										changed = true;
									}
								}
						}

						// Runs even when the item has no cache entry and after the stop step, so
						// the current item's state is written last; if the service is neither
						// playing nor paused, nothing is written.
						if (samePlaylist && isCurrentItem)
						{
							if (this.radio.audioService.isPlaying())
							{
								if (this.radio.audioService.isStreaming())
								{
									this.radio.audioCacheService.setStatus(
										itemId, CacheState.STREAMING);

									changed = true;
								}
								else
								{
									this.radio.audioCacheService.setStatus(
										itemId, CacheState.PLAYING);

									changed = true;
								}
							}
							else
								if (this.radio.audioService.isPaused())
								{
									this.radio.audioCacheService.setStatus(
										itemId, CacheState.PAUSED);

									changed = true;
								}
						}
					}
				}
			}
			else
			{
				// Without a playback service only the availability pass runs.
				// One list for the whole pass, though the UI thread may replace the field meanwhile.
				final Playlist playlist = this.radio.playlist;
				final int playlistSize = playlist.size();

				for (int index = 0; (index < playlistSize)
					&& !isCancelled(); ++index)
				{
					final AudioItem item = playlist.getItem(index);

					if (item != null)
					{
						final String itemId = item.getId();

						if (this.radio.audioCacheService.hasItem(itemId))
						{
							final CacheItem cacheItem = this.radio.audioCacheService
								.getItem(itemId);

							if (cacheItem.isCached())
							{
								final boolean protect = wifiConnected
									&& Radio62679.isItemProtected(this.radio, itemId);

								if (!protect)
								{
									this.radio.audioCacheService
										.setAvailable(itemId, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		}

		return new Boolean(changed);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		final Boolean changed = (Boolean) result;

		// A cast of a null result would fail here, but doInBackground always returns a Boolean.
		if (!isCancelled() && changed.booleanValue())
		{
			final BaseAdapter playlistAdapter = (BaseAdapter) this.radio
					.getListAdapter();

			if (playlistAdapter != null)
			{
				playlistAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCancelled()
	{
		return;
	}
}
