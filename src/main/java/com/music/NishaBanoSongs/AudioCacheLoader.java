package com.music.NishaBanoSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's private files and registers the map with
 * AudioCacheService under the file's name, then reports LOADED, FILE_NOT_FOUND or ERROR.
 * MERGE_AND_DELETE is only echoed; AudioCacheService does the merge.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_FILENAME = "com.music.NishaBanoSongs.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.music.NishaBanoSongs.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
	}

	/**
	 * Reads the map saved as the named private file; throws FileNotFoundException when there is none.
	 */
	static AudioCacheMap readMap(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		InputStream in = context.openFileInput(fileName);
		try {
			map.read(new BufferedInputStream(in));
		} finally {
			in.close();
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String outcome;
		if (fileName == null || fileName.length() == 0) {
			outcome = "ERROR";
		} else {
			try {
				AudioCacheService.registerMap(fileName, readMap(this, fileName));
				outcome = "LOADED";
			} catch (FileNotFoundException e) {
				outcome = "FILE_NOT_FOUND";
			} catch (IOException e) {
				outcome = "ERROR";
			}
		}
		Intent bcast = new Intent("com.music.NishaBanoSongs.AudioCacheLoader.broadcast." + outcome);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, fileName);
		bcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}
}
