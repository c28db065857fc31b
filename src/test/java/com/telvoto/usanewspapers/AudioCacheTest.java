/*
 * Robolectric tests of AudioCacheService that drive it through its start actions and check the
 * broadcasts it sends. Each test starts an action with start and runs any helper service it
 * launched (FileDownloader, AudioCacheSaver or AudioCacheLoader) with runStarted. It then polls
 * the broadcasts a receiver collects with await until the expected one arrives. A StationServer
 * over stubs/www acts as proxy for the downloads, and java.io.tmpdir points at the app's cache
 * folder while each test runs.
 */
package com.telvoto.usanewspapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stations.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String APP = "com.telvoto.usanewspapers.";
	private static final String WAV = "http://www.example.com/audio/news.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every AudioCache broadcast, in arrival order. It is never cleared, so await also matches
	 * broadcasts from earlier steps of the same test.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private String tmpdir;
	private StationServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// As Android does for the app's process: java.io.tmpdir is the app's cache folder.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		ConnectivityChecks.init(app);
		// Downloads in these tests are answered by this server; tearDown stops it.
		server = StationServer.start(new File("stubs/www")).useAsProxy();
		// There is one service instance per test, and start calls its onStartCommand directly
		// instead of going through startService.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE", "DELETED",
			"SAVED", "LOADED"}) {
			filter.addAction(APP + "AudioCache.broadcast." + name);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
		// Restores the JVM-wide property changed in setUp so that later test classes see the old
		// value.
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	// Starts the cache service with one of its actions, as Radio62679 does.
	private void start(String action, String extra, String value) {
		Intent intent = new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// Flags are 0 and the start id is 1 on every call; both the action and the extra name
		// carry the package prefix.
		service.onStartCommand(intent.putExtra(APP + "extra." + extra, value), 0, 1);
	}

	// Runs the helper service the cache service started, its intent parcelled as on a device.
	private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
		// The cache service launches helpers through startService, and the shadow records them.
		// The assert fails if the next recorded one is of another class.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		Parcel parcel = Parcel.obtain();
		// Writing the intent to a parcel and reading it back checks that its extras survive as on
		// a device. The class loader lets the helper's own Parcelable extras be read.
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		intent.setExtrasClassLoader(type.getClassLoader());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	// Runs the main looper until found gives something.
	private <T> T await(Callable<T> found) throws Exception {
		// Polls up to 1000 rounds of 10 ms, about ten seconds. Each round runs whatever worker
		// threads posted to the main looper, which is where the broadcasts reach the receiver.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = found.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("waited in vain");
	}

	// The AudioCache broadcast of that name whose extra (when given) has that value.
	private Intent await(final String name, final String extra, final String value) throws Exception {
		return await(new Callable<Intent>() {
			@Override
			public Intent call() {
				for (Intent intent : received) {
					// A null extra matches any broadcast of that name. Otherwise value must not be
					// null, and the first match in arrival order is returned.
					if (intent.getAction().equals(APP + "AudioCache.broadcast." + name)
						&& (extra == null || value.equals(intent.getStringExtra(APP + "extra." + extra)))) {
						return intent;
					}
				}
				return null;
			}
		});
	}

	private List<String> statuses(String uri) {
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : received) {
			// Status broadcasts carry the URI in extra FILE, so this collects one URI's statuses
			// in the order they were sent.
			if (uri.equals(intent.getStringExtra(APP + "extra.FILE"))) {
				statuses.add(intent.getStringExtra(APP + "extra.STATUS"));
			}
		}
		return statuses;
	}

	private String download(String uri) throws Exception {
		start("DOWNLOAD", "FROM_URI", uri);
		runStarted(FileDownloader.class);
		// Matching on FROM_URI picks this download's DOWNLOADED broadcast out of any others.
		return await("DOWNLOADED", "FROM_URI", uri).getStringExtra(APP + "extra.TO_PATH");
	}

	@Test
	public void downloadFetchesIntoTheCacheFolderOnceThenFindsItThere() throws Exception {
		String path = download(WAV);
		File file = new File(path);
		// Downloads land in the audio subfolder of the cache folder.
		assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
		byte[] riff = new byte[4];
		FileInputStream in = new FileInputStream(file);
		in.read(riff);
		in.close();
		// A WAV file begins with the four bytes RIFF and its header alone is 44 bytes, so a longer
		// file shows that audio data arrived too.
		assertArrayEquals("RIFF".getBytes("US-ASCII"), riff);
		assertTrue(file.length() > 44);
		assertTrue(service.isCached(WAV));
		// Exactly three statuses are sent for the URI, in this order and with nothing between.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(WAV));

		// A second request for a cached URI is answered at once with the same path, and no
		// downloader is started.
		start("DOWNLOAD", "FROM_URI", WAV);
		assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", WAV).getStringExtra(APP + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheState.READY, service.getStatus(WAV));
	}

	@Test
	public void anAnswerThatIsNotTheFileEndsInError() throws Exception {
		// Each pair is a URL and its expected message: the HTML page is refused with its content
		// type, and the missing file fails with status 404.
		String[][] answers = {{"http://www.example.com/page.html", app.getString(R.string.download_refused, "text/html")},
			{"http://www.example.com/gone.wav", app.getString(R.string.download_failed, 404)}};
		for (String[] answer : answers) {
			start("DOWNLOAD", "FROM_URI", answer[0]);
			runStarted(FileDownloader.class);
			// The cache service hands on the downloader's message as extra FILE.
			await("ERROR", "FILE", answer[1]);
			assertEquals(CacheState.ERROR, service.getStatus(answer[0]));
			assertFalse(service.isCached(answer[0]));
			assertFalse(new File(service.getPath(answer[0])).exists());
		}
	}

	@Test
	public void cancelStopsADownloadInProgress() throws Exception {
		// A stream never ends, so its download is still running when the cancel comes.
		String stream = "http://radio1.example.com:8000/stream";
		start("DOWNLOAD", "FROM_URI", stream);
		ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
		await("STATUS_CHANGE", "STATUS", "DOWNLOADING");
		service.cancelDownload(stream);
		// cancelDownload reaches the downloader through another startService. That intent is
		// delivered to the same running controller, this time with start id 2.
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
		downloader.withIntent(cancel).startCommand(0, 2);
		await("STATUS_CHANGE", "STATUS", "CANCELLED");
		// Cancelling also removes the partial file.
		assertFalse(new File(service.getPath(stream)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String path = download(WAV);
		start("DELETE", "FROM_URI", WAV);
		assertEquals(path, await("DELETED", "FROM_URI", WAV).getStringExtra(APP + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(WAV));
	}

	@Test
	public void saveThenLoadRoundTripsTheMapThroughItsFile() throws Exception {
		// State is set straight on the service's map and saved. It is then changed in memory, so
		// only the load can bring the saved values back.
		service.setPath(WAV, "/a/path");
		service.setItemState(WAV, 40, CacheState.PAUSED);
		service.setAvailable(WAV, true);
		start("SAVE_CACHE", "FILENAME", "test_cache.dat");
		runStarted(AudioCacheSaver.class);
		await("SAVED", "FILENAME", "test_cache.dat");
		service.setItemState(WAV, 0, CacheState.STOPPED);
		service.setAvailable(WAV, false);

		start("LOAD_CACHE", "FILENAME", "test_cache.dat");
		runStarted(AudioCacheLoader.class);
		await("LOADED", "FILENAME", "test_cache.dat");
		// Every field read back matches what was saved, not the values set after the save.
		CacheItem item = service.getItem(WAV);
		assertEquals(CacheState.PAUSED, item.getState());
		assertEquals(40, item.progress);
		assertEquals("/a/path", item.path);
		assertTrue(item.isCached());
		// The loaded map tells the service of its changes too.
		service.setStatus(WAV, CacheState.PLAYING);
		await("STATUS_CHANGE", "STATUS", "PLAYING");
	}

	@Test
	public void aCacheFileNotYetSavedLoadsEmptySoItIsSavedAtTheEnd() throws Exception {
		// No file of this name was ever saved, so the load yields an empty map.
		service.queueLoad("Radio62679_cache.dat");
		runStarted(AudioCacheLoader.class);
		await("LOADED", "FILENAME", "Radio62679_cache.dat");
		// One entry makes the map non-empty, and onDestroy then starts the saver.
		service.setStatus(WAV, CacheState.QUEUED);
		service.onDestroy();
		runStarted(AudioCacheSaver.class);
		final File file = app.getFileStreamPath("Radio62679_cache.dat");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// await loops while the result is null, so a file not yet written gives null
				// rather than false.
				return file.length() > 0 ? true : null;
			}
		});
	}

	@Test
	public void withoutOverwriteAFileAlreadyThereIsKept() throws Exception {
		String gone = "http://www.example.com/gone.wav";
		// An empty file is placed where gone.wav would be saved. The server answers that URL with
		// 404 in the error test, yet here the download reports this path as DOWNLOADED and the
		// file stays.
		File file = new File(service.makePath(gone));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		assertEquals(file.getPath(), download(gone));
		assertTrue(file.exists());
	}
}
