/*
 * Connects the radio screen to the audio cache service. On connect it keeps the service, marks it
 * connected and queues the load of this screen's cache file; on disconnect it tells the screen.
 */
package com.telvoto.usanewspapers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio62680CacheServiceConnection implements ServiceConnection
{
	final Radio62680 radio;

	Radio62680CacheServiceConnection(final Radio62680 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service)
	{
		this.radio.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
		// This is set before the load is queued and cleared again on disconnect.
		this.radio.cacheServiceConnected = true;
		// The cache file name is tied to this activity class.
		this.radio.audioCacheService.queueLoad("Radio62680_cache.dat");
		Radio62680.getSavedPlaybackMode();
	}

	@Override
	public void onServiceDisconnected(final ComponentName name)
	{
		this.radio.cacheServiceConnected = false;
		// The flag is already false here, so handleCacheDisconnect sees the cache as gone.
		Radio62680.handleCacheDisconnect(this.radio);
		Radio62680.getSavedPlaybackMode();
	}
}
