/*
 * Runs SetRingtoneService's work directly with the extras the screen sends, then checks the result
 * through the broadcast it answers with and through the MediaStore rows and RingtoneManager
 * defaults it leaves. setUp registers a receiver that records every answer's action. setSound
 * requires exactly one answer per call and removes it, so calls can follow one another. Each
 * Robolectric test starts with an empty media store and no default sounds, which the row counts
 * and null defaults rely on.
 */
package com.telvoto.usanewspapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String NAME = "com.telvoto.usanewspapers.SetRingtoneService.";
	private static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<String>();

	@Before
	public void setUp() {
		// The filter Radio62679 registers for the service's answers.
		IntentFilter filter = new IntentFilter(NAME + "RINGTONE_SET");
		filter.addAction(NAME + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
	}

	// Starts the service with the intent Radio62679.setSound builds and gives its answer.
	private String setSound(AudioItem item, String folder, int type) {
		// The item, the folder name and a RingtoneManager type travel as extras under the
		// service's prefixed names.
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(NAME + "AUDIO_ITEM", item);
		intent.putExtra(NAME + "AUDIO_FOLDER", folder);
		intent.putExtra(NAME + "RINGTONE_TYPE", type);
		// onHandleIntent runs on the test thread, so the service's work is finished when it
		// returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Delivers the broadcast the service sent, since registered receivers are called on the
		// main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		return received.remove(0);
	}

	// The MediaStore's audio entries, oldest first.
	private Cursor entries() {
		// Columns 0 to 5 are _id, _data, title, mime_type, is_ringtone and is_alarm. Sorting by
		// _id gives the rows in insertion order.
		return app.getContentResolver().query(MEDIA, new String[] { "_id", "_data", "title", "mime_type", "is_ringtone",
			"is_alarm" }, null, null, "_id");
	}

	@Test
	public void aFileBecomesTheDefaultRingtoneOrAlarm() throws Exception {
		File file = new File(app.getCacheDir(), "chime.wav");
		Files.write(file.toPath(), new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 });
		AudioItem item = new AudioItem(Uri.fromFile(file).toString(), "Chime", "", TrackType.FILE);
		// The same file is set twice, first as ringtone and then as alarm, and each call must add
		// its own row.
		assertEquals(NAME + "RINGTONE_SET", setSound(item, "Radio62679", RingtoneManager.TYPE_RINGTONE));
		assertEquals(NAME + "RINGTONE_SET", setSound(item, "Radio62679", RingtoneManager.TYPE_ALARM));

		Cursor entries = entries();
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 2; i++) {
			assertTrue(entries.moveToNext());
			// The MediaStore names the copy in the type's shared folder.
			File copy = new File(entries.getString(1));
			// Row 0 is the ringtone copy in DIRECTORY_RINGTONES and row 1 the alarm copy in
			// DIRECTORY_ALARMS. Each must match the source file byte for byte.
			assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
			assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
			assertEquals("Chime", entries.getString(2));
			assertEquals("audio/x-wav", entries.getString(3));
			// Exactly one flag is set per row: is_ringtone on row 0 and is_alarm on row 1.
			assertEquals(i == 0, entries.getInt(4) == 1);
			assertEquals(i == 1, entries.getInt(5) == 1);
			// Each type's default is that row's content URI, the media URI with the row's _id
			// appended.
			assertEquals(ContentUris.withAppendedId(MEDIA, entries.getLong(0)),
				RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
		// Only two rows exist, and the notification default is untouched because no call used that
		// type.
		assertFalse(entries.moveToNext());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aMissingFileOrNoMediaStoreEntryBroadcastsError() throws Exception {
		AudioItem missing = new AudioItem("/sdcard/none.wav", "None", "", TrackType.FILE);
		// The path names no file and the folder is null. The answer is ERROR and no row is added.
		assertEquals(NAME + "ERROR", setSound(missing, null, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(0, entries().getCount());

		// A media store that gives no URI for the new entry.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		File file = new File(app.getCacheDir(), "beep.wav");
		Files.write(file.toPath(), new byte[] { 1 });
		AudioItem item = new AudioItem(file.getPath(), "Beep", "", TrackType.FILE);
		// The file exists, but the provider that replaced the media store gives no URI for the new
		// row. The answer is still ERROR, and no notification default is set.
		assertEquals(NAME + "ERROR", setSound(item, null, RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
