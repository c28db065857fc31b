/*
 * Tests the background info tasks. StreamInfoTask reads a station's status page through the stub
 * server and hands back StreamMetadata. AssetInfoTask and FileInfoTask read tags through the
 * shadowed MediaMetadataRetriever and hand back MediaMetadata or null. Both kinds of listener
 * append to the same answers list. answer waits for the task, idles the main looper so the
 * callback runs, and requires exactly one answer, which it removes.
 */
package com.telvoto.usanewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stations.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private StationServer server;
	private final List<Object> answers = new ArrayList<Object>();
	private final TrackInfoListener onTags = metadata -> answers.add(metadata);
	private final MetadataListener onStatus = metadata -> answers.add(metadata);

	@Before
	public void setUp() throws Exception {
		server = StationServer.start(new File("stubs/www")).useAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// Waits for a running task and gives what its listener got on the main thread.
	private Object answer(AsyncTask<?, ?, ?> running) throws Exception {
		// get() only waits for the background work. The listener is called on the main thread,
		// hence the idle that follows.
		running.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		return answers.remove(0);
	}

	@Test
	public void aSongTitleKeepsItsCommas() throws Exception {
		// The status body is seven comma-separated fields with the title last, as the parse
		// example below shows. A title with commas must come back whole, so everything after the
		// sixth comma has to be taken as the title.
		server.station("radio2.example.com:8000").songTitle = "News, Weather, Sports";
		StreamMetadata info = (StreamMetadata) answer(
			new StreamInfoTask(onStatus).execute("http://radio2.example.com:8000/stream"));
		assertEquals("News, Weather, Sports", info.getSongTitle());
	}

	@Test
	public void noReadableStatusPageGivesTheEmptyMetadata() throws Exception {
		// An unreachable host gives the one shared empty instance, which assertSame checks by
		// identity.
		assertSame(StreamMetadata.empty(),
			answer(new StreamInfoTask(onStatus).execute("http://nowhere.example.com:8000/stream")));
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>Not found</body></html>"));
		// A page with no numbers, a non-numeric fourth field or plain text all give the empty
		// instance. Upper-case tags are read like lower-case ones.
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>1,1,2,x,1,128,Song</body></html>"));
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("no page"));
		assertEquals("Late Show", StreamMetadata.parse("<HTML><BODY>0,0,3,9,0,32,Late Show</BODY></HTML>")
			.getSongTitle());
	}

	@Test
	public void anAssetsTagsComeThroughTheRetriever() throws Exception {
		File file = File.createTempFile("asset", ".mp3");
		file.deleteOnExit();
		AssetFileDescriptor asset = new AssetFileDescriptor(
			ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// The DataSource uses the same descriptor, offset and length the task gets from the asset,
		// so the shadow retriever finds the metadata registered below.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
			asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Anchors");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Headlines");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
		MediaMetadata tags = (MediaMetadata) answer(new AssetInfoTask(onTags).execute(asset));
		assertEquals("The Anchors", tags.getArtist());
		assertEquals("Headlines", tags.getAlbum());
		assertEquals("2009", tags.getYear());
	}

	@Test
	public void aFilesTagsComeThroughTheRetriever() throws Exception {
		String uri = "http://www.example.com/audio/report.wav";
		// Only the artist is registered for this URI, so the album and year come back null rather
		// than empty.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Desk");
		MediaMetadata tags = (MediaMetadata) answer(new FileInfoTask(onTags).execute(uri));
		assertEquals("Desk", tags.getArtist());
		assertNull(tags.getAlbum());
		assertNull(tags.getYear());
	}

	@Test
	public void nothingReadableGivesNull() throws Exception {
		// A file with no registered metadata and a file whose retriever throws both give a null
		// answer instead of an exception.
		assertNull(answer(new FileInfoTask(onTags).execute("/sdcard/untagged.mp3")));
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
			new IllegalArgumentException("not audio"));
		assertNull(answer(new FileInfoTask(onTags).execute("/sdcard/broken.mp3")));
	}
}
