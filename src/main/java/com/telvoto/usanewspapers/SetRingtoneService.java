/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * root folder and type from the extras and has addSound copy and register the audio. It then sets
 * the returned URI as the default for that type. The outcome goes out as a broadcast whose action
 * is NAME plus the result word, so callers listen for it rather than for a return value.
 */
package com.telvoto.usanewspapers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an item's audio (AUDIO_ITEM: an asset under AUDIO_FOLDER, or a file) the device's
 * ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager type): copies it into
 * the shared folder for that type, adds the copy to the MediaStore and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix of both the extras' keys and the result actions; for example, the item key is NAME
	 * plus AUDIO_ITEM.
	 */
	private static final String NAME = "com.telvoto.usanewspapers.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(NAME + "AUDIO_ITEM");
		String folder = intent.getStringExtra(NAME + "AUDIO_FOLDER");
		int type = intent.getIntExtra(NAME + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result;
		try {
			Uri uri = addSound(item, folder, type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			} else {
				result = "ERROR";
			}
		} catch (IOException e) {
			// Any IOException, from a missing asset or file to a failed copy, is reported as
			// ERROR.
			result = "ERROR";
		}
		// The broadcast carries no extras; receivers tell success from failure by the action
		// alone.
		sendBroadcast(new Intent(NAME + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Copies the item's audio into the type's shared folder as a new MediaStore entry and gives
	 * the entry's URI, or null when the MediaStore gives none.
	 */
	private Uri addSound(AudioItem item, String folder, int type) throws IOException {
		String path = item.getUri();
		InputStream in;
		if (item.isAsset()) {
			// As for the track info: asset paths are relative to a non-empty root folder.
			if (folder != null && !"".equals(folder)) {
				path = folder + "/" + path;
			}
			in = getAssets().open(path);
		} else {
			if (path.startsWith("file:")) {
				path = Uri.parse(path).getPath();
			}
			in = new FileInputStream(path);
		}
		try {
			// Notification and alarm types get their own folders; every other type, TYPE_ALL
			// included, goes to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = new File(path).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
			// For the three known types exactly one of these flags is true; for any other type all
			// three are false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			File copy = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the MediaStore makes the file in the shared folder and opens it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				copy = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
			}
			// The entry is inserted before any bytes are written, so a null URI means nothing is
			// copied.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				OutputStream out = copy == null ? getContentResolver().openOutputStream(uri) : new FileOutputStream(copy);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
			return uri;
		} finally {
			in.close();
		}
	}
}
