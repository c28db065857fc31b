/*
 * Runs the lookup off the main thread. doInBackground builds the status URL from the first given
 * URI, then fetches, reads and parses the page. onPostExecute hands the result, never null, to the
 * listener on the main thread.
 */
package com.telvoto.usanewspapers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (7.html) from a stream's host and port and hands what it
 * tells to a MetadataListener; StreamMetadata.empty() when the page can't be had or read.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

	private final MetadataListener listener;

	StreamInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			// Only protocol, host and port are kept, so a stream on port 8000 at any path maps to
			// /7.html on port 8000; a URL without a port passes -1, the protocol's default.
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			// SHOUTcast servers give the status page to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return StreamMetadata.empty();
				}
				return StreamMetadata.parse(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return StreamMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onMetadataReady(metadata);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) != -1;) {
				page.write(buffer, 0, count);
			}
			// The whole page is held in memory and decoded as UTF-8.
			return page.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
