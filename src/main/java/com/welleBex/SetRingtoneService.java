package com.welleBex;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets an audio item as the ringtone, notification sound or alarm sound: copies it (an asset or
 * a remote file) into the matching public folder, adds it to MediaStore and makes it the default
 * with RingtoneManager. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			Uri newUri = setSound(intent);
			result.setAction("com.sampleapp.SetRingtoneService.RINGTONE_SET");
			result.putExtra("com.sampleapp.SetRingtoneService.RINGTONE_URI", newUri.toString());
		}
		catch (IOException | RuntimeException e) {
			result.setAction("com.sampleapp.SetRingtoneService.ERROR");
			result.putExtra("com.sampleapp.SetRingtoneService.ERROR_MESSAGE", e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/*
	 * Does every step. A failure throws: an IOException of its own or of the copy, or the
	 * RuntimeException of MediaStore or of the settings write (SecurityException).
	 */
	private Uri setSound(Intent intent) throws IOException {
		AudioItem item = (intent == null) ? null : intent.getParcelableExtra("com.sampleapp.SetRingtoneService.AUDIO_ITEM");
		if (item == null || item.uri == null) {
			throw new IOException("No audio item");
		}
		if (item.type.isLiveStream()) {
			throw new IOException("A live stream can't be set as a sound");
		}
		int type = intent.getIntExtra("com.sampleapp.SetRingtoneService.RINGTONE_TYPE", 0);

		// 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;

			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;

			default:
				throw new IOException("Invalid type: " + type);
		}

		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			throw new IOException("No file name in " + item.uri);
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, fileName);
		String path = file.getAbsolutePath();

		// A repeat finds a row for the same path, and MediaStore keeps one row a path. Deleting
		// the row may delete the file too, so this comes before the copy.
		ContentResolver resolver = getContentResolver();
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });

		if (item.isAsset()) {
			String folder = intent.getStringExtra("com.sampleapp.SetRingtoneService.AUDIO_FOLDER");
			String assetPath = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
			copy(getAssets().open(assetPath), file);
		}
		else {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			try {
				copy(connection.getInputStream(), file);
			}
			finally {
				connection.disconnect();
			}
		}

		String mimeType = null;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
		}
		if (mimeType == null) {
			mimeType = "audio/*";
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (newUri == null) {
			throw new IOException("MediaStore did not add " + path);
		}

		// Throws SecurityException without the write-settings permission
		RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
		return newUri;
	}

	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
	}
}
