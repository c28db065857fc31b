/*
 * A started service that writes a parceled audio-cache map to a private file on one worker thread,
 * one save at a time in arrival order. Each save ends in a broadcast whose action ends in SAVED,
 * ERROR or CANCELLED, with FILENAME so the sender can match it. stopSelf(startId) lets the service
 * stop once no newer request is pending.
 */
package com.telvoto.usanewspapers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the audio cache's map (extra AUDIO_CACHE) to the app's private file FILENAME, one save
 * after another, and broadcasts SAVED, or ERROR, with the FILENAME; a save still waiting when
 * the service ends broadcasts CANCELLED.
 */
public class AudioCacheSaver extends Service {

	private static final String EXTRA = "com.telvoto.usanewspapers.extra.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile boolean destroyed;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Both extras are read here, before queuing, since the Runnable sees only these final
		// locals.
		final AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// A save still queued when onDestroy ran is run by shutdown but skips writing.
				String result = destroyed ? "CANCELLED" : save(map, fileName);
				sendBroadcast(new Intent("com.telvoto.usanewspapers.AudioCacheSaver.broadcast." + result)
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName));
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		worker.shutdown();
	}

	private String save(AudioCacheMap map, String fileName) {
		try {
			// MODE_PRIVATE truncates any earlier file, so the stored map is replaced in full.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try {
				map.write(out);
			} finally {
				// close flushes the buffer; a failing flush lands in the catch and reports ERROR.
				out.close();
			}
			return "SAVED";
		} catch (IOException e) {
			return "ERROR";
		}
	}
}
