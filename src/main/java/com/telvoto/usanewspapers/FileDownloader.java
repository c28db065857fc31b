/*
 * Started service that queues every start command on one worker thread, so downloads run strictly
 * in arrival order. A CANCEL command only marks its URI in the shared cancelled set, which the
 * copy loop polls between buffers. onDestroy sets destroyed, which the loop also polls, and shuts
 * the worker down. Every queued command, download or cancel, ends with stopSelf(startId).
 */
package com.telvoto.usanewspapers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files for the audio cache over HTTP, one after another: extra FROM_URI to TO_PATH,
 * sending ACCEPT_HEADER and refusing an answer of one of the UNACCEPTABLE_MIME_TYPES. Each
 * download broadcasts DOWNLOADING, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with
 * ERROR_MESSAGE). The CANCEL action stops the download of its FROM_URI; the service's end stops
 * them all.
 */
public class FileDownloader extends Service {

	/**
	 * Broadcast actions are BROADCAST plus a state name, e.g. BROADCAST + "ERROR". Extras are
	 * EXTRA plus a key, e.g. EXTRA + "FROM_URI".
	 */
	private static final String CANCEL = "com.telvoto.usanewspapers.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.telvoto.usanewspapers.FileDownloader.broadcast.";
	private static final String EXTRA = "com.telvoto.usanewspapers.extra.";

	/**
	 * A single thread keeps one download at a time and runs the queued stopSelf calls in start
	 * order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Written on the main thread in onStartCommand and read on the worker, hence the synchronized
	 * set.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * volatile so the worker sees the flag that onDestroy sets on the main thread.
	 */
	private volatile boolean destroyed;

	@Override
	public IBinder onBind(Intent intent) {
		// Clients only start the service; binding is refused.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final boolean cancel = CANCEL.equals(intent.getAction());
		if (cancel) {
			// The mark is made at once on the main thread, so a running copy sees it at its next
			// buffer, even though the cancel command itself waits in the queue.
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		// Stops the service once the downloads started before this command are done.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (!cancel) {
					download(intent);
				}
				// stopSelf(startId) stops the service only when startId is the latest received, so
				// a newer queued command keeps it alive.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The flag is set before shutdown because shutdown still runs the queued tasks. Each of
		// those connects, sees destroyed at its first buffer, and ends as CANCELLED.
		destroyed = true;
		worker.shutdown();
	}

	private void download(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// Drops any earlier cancel mark for this URI, so only a cancel that arrives after this
		// download begins can stop it.
		cancelled.remove(fromUri);
		sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
		File file = new File(toPath);
		try {
			// Without OVERWRITE, a file already there is kept.
			if ((file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) || fetch(intent, file)) {
				sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
					.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
			} else {
				// A cancelled copy leaves a partial file, so it is removed before CANCELLED is
				// sent.
				file.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
			}
		} catch (IOException e) {
			// Reached for a bad status, a refused type or a network failure; ERROR_MESSAGE is the
			// exception's message.
			file.delete();
			sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
		// Clears a cancel that came after the copy ended, so it cannot stop a later download of
		// the same URI.
		cancelled.remove(fromUri);
	}

	// True once the whole answer is in the file; false when cancelled on the way.
	private boolean fetch(Intent intent, File file) throws IOException {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			// getResponseCode sends the request. Any status other than 200 fails, with the status
			// in the message.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(getString(R.string.download_failed, code));
			}
			String type = connection.getContentType();
			// Drops the parameters, e.g. "audio/mpeg; charset=x" becomes "audio/mpeg". A missing
			// type becomes "".
			type = type != null ? type.split(";")[0].trim() : "";
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// A missing list refuses nothing. List.contains uses equals, so the match is exact and
			// case-sensitive.
			if (refused != null && refused.contains(type)) {
				throw new IOException(getString(R.string.download_refused, type));
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1;) {
					// Checked after each read, so a cancel takes effect within one 8192-byte
					// buffer, and the chunk just read is never written.
					if (destroyed || cancelled.contains(fromUri)) {
						return false;
					}
					out.write(buffer, 0, count);
				}
				return true;
			} finally {
				// Closes the file on every exit, including the cancel return and an exception,
				// before the outer finally disconnects.
				out.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static Intent broadcast(String name, String fromUri) {
		// The intent carries the default category and FROM_URI, so a receiver's filter must name
		// the full action.
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", fromUri);
	}
}
