/*
 * A started service that loads the saved audio-cache map on a single worker thread, so requests
 * run one at a time in arrival order. Each request ends in a broadcast whose action ends in
 * LOADED, ERROR or CANCELLED. FILENAME goes along so a receiver can match the result to its
 * request. stopSelf(startId) lets the service end only once no newer start request is pending.
 */
package com.telvoto.usanewspapers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the audio cache's map from the app's private file FILENAME, one load after another, and
 * broadcasts LOADED with the map (an empty one while no file was saved yet), or ERROR, with the
 * FILENAME; a load still waiting when the service ends broadcasts CANCELLED.
 */
public class AudioCacheLoader extends Service {

	private static final String EXTRA = "com.telvoto.usanewspapers.extra.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * volatile because onDestroy sets it on the main thread while the worker thread reads it.
	 */
	private volatile boolean destroyed;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// The category and FILENAME are set before the outcome is known, so every
				// broadcast carries them.
				Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName);
				String name = "CANCELLED";
				// shutdown still runs the tasks already queued; this check turns those into
				// CANCELLED broadcasts without reading the file.
				if (!destroyed) {
					try {
						result.putExtra(EXTRA + "AUDIO_CACHE", load(fileName));
						name = "LOADED";
					} catch (IOException e) {
						name = "ERROR";
					}
				}
				sendBroadcast(result.setAction("com.telvoto.usanewspapers.AudioCacheLoader.broadcast." + name));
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

	private AudioCacheMap load(String fileName) throws IOException {
		if (!getFileStreamPath(fileName).exists()) {
			return new AudioCacheMap();
		}
		DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}
}
