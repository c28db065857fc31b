/*
 * The background step deletes every path. The main-thread step then updates the cache entry
 * through the request's service and broadcasts the outcome.
 */
package com.telvoto.usanewspapers;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread. Then, as when the file was already
 * gone, the request's item is marked unavailable and READY, and its service broadcasts DELETED;
 * a file that stays broadcasts an error instead.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteRequest request;

	DeleteFileTask(DeleteRequest request) {
		this.request = request;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= keeps deleting the rest after one delete fails, so the result is true only when
			// every delete succeeds. With no paths it stays true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// onPostExecute runs on the main thread, so the service is changed only from there.
		AudioCacheService service = request.service;
		if (deleted) {
			service.setAvailable(request.fromUri, false);
			service.setStatus(request.fromUri, CacheState.READY);
			service.broadcastDeleted(request.fromUri, request.path);
		} else {
			service.broadcastErrorMessage(request.path, service.getString(R.string.cache_delete_failed));
		}
	}
}
