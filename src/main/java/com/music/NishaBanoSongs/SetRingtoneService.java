package com.music.NishaBanoSongs;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. One request at a time on the worker
 * thread; the result is reported by local broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.music.NishaBanoSongs.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.music.NishaBanoSongs.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.music.NishaBanoSongs.SetRingtoneService.RINGTONE_TYPE";

	private static final String ACTION_BROADCAST_RINGTONE_SET = "com.music.NishaBanoSongs.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_BROADCAST_ERROR = "com.music.NishaBanoSongs.SetRingtoneService.ERROR";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = ACTION_BROADCAST_ERROR;

		if (intent != null) {
			try {
				AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
				String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
				int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

				setSound(item, folder, type);
				action = ACTION_BROADCAST_RINGTONE_SET;
			} catch (Exception e) {
				// Any failure, from a missing item to a refused settings write, ends in ERROR.
				e.printStackTrace();
			}
		}

		Intent bintent = new Intent(action);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}

	/**
	 * Writes the file, replaces its media store entry and sets it as the default sound. Throws on
	 * any failure.
	 */
	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String dirName;
		String flagColumn;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				dirName = Environment.DIRECTORY_RINGTONES;
				flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				dirName = Environment.DIRECTORY_NOTIFICATIONS;
				flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				dirName = Environment.DIRECTORY_ALARMS;
				flagColumn = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		if (item == null || item.trackType.isLiveStream())
			throw new IllegalArgumentException("No track to set");

		String fileName = AudioItem.getFileName(item.uri);
		if (fileName.length() == 0)
			throw new IllegalArgumentException("No file name in " + item.uri);

		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		File file = new File(dir, fileName);
		String path = file.getAbsolutePath();

		// The old entry goes before the file is written: on newer systems deleting an entry also
		// deletes its file.
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

		writeFile(item, folder, file);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		values.put(flagColumn, true);

		Uri uri = resolver.insert(contentUri, values);
		if (uri == null)
			throw new IOException("Media store refused " + path);

		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

		// The system ignores the call without an error when it cannot read the entry's type, so
		// the setting is read back.
		if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
			throw new IOException("Default sound not changed to " + uri);
	}

	/**
	 * An asset is read from the playlist's folder, a local path is copied and anything else is
	 * downloaded. A partly written file is removed.
	 */
	private void writeFile(AudioItem item, String folder, File file) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection connection = null;
		boolean done = false;

		try {
			if (item.isAsset()) {
				in = getAssets().open(item.getAssetPath(folder));
			} else if (item.uri.startsWith("/")) {
				in = new FileInputStream(item.uri);
			} else if (item.uri.startsWith("file:")) {
				in = new FileInputStream(Uri.parse(item.uri).getPath());
			} else {
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + item.uri);
				in = connection.getInputStream();
			}

			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			out = null;
			done = true;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Nothing more to read.
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// The file is deleted below.
				}
			}
			if (connection != null)
				connection.disconnect();
			if (!done)
				file.delete();
		}
	}

	/**
	 * The type from the file's extension, or "audio/mpeg" when it is not known.
	 */
	private static String getMimeType(String fileName) {
		String mimeType = null;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0)
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
		return mimeType != null ? mimeType : "audio/mpeg";
	}
}
