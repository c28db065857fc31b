/*
 * Hands the bound cache service to Radio62679, sets cacheServiceConnected, and queues a load of
 * the activity's cache file. On disconnect it clears the flag and passes the loss to
 * handleCacheDisconnect.
 */
package com.telvoto.usanewspapers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio62679CacheServiceConnection implements ServiceConnection
{
	final Radio62679 radio;

	Radio62679CacheServiceConnection(final Radio62679 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service)
	{
		// The cast requires a LocalBinder, so this works only for a service in the same process.
		this.radio.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
		// This is set before the load is queued and cleared again on disconnect.
		this.radio.cacheServiceConnected = true;
		// The cache file name is tied to this activity class.
		this.radio.audioCacheService.queueLoad("Radio62679_cache.dat");
		Radio62679.getSavedPlaybackMode();
	}

	@Override
	public void onServiceDisconnected(final ComponentName name)
	{
		this.radio.cacheServiceConnected = false;
		Radio62679.handleCacheDisconnect(this.radio);
		Radio62679.getSavedPlaybackMode();
	}
}
