package com.music.NishaBanoSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED):
 * KEY is marked as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, or
 * else the file's content), and the map is saved. Reports SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT echoed, or ERROR with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	static final String EXTRA_KEY = "com.music.NishaBanoSongs.extra.KEY";
	static final String EXTRA_PATH = "com.music.NishaBanoSongs.extra.PATH";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.music.NishaBanoSongs.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_AUTOPLAY = "com.music.NishaBanoSongs.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.music.NishaBanoSongs.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		boolean saved = false;
		if (key != null && key.length() > 0 && path != null && path.length() > 0
				&& fileName != null && fileName.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.findMap(fileName);
				if (map == null) {
					try {
						map = AudioCacheLoader.readMap(this, fileName);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				map.setCachePath(key, path);
				map.setCached(key, true);
				map.setStatus(key, CacheItem.State.DOWNLOADED);
				AudioCacheSaver.writeMap(this, fileName, map);
				saved = true;
			} catch (IOException ignore) {
			}
		}
		Intent bcast = new Intent("com.music.NishaBanoSongs.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_KEY, key);
		if (saved) {
			bcast.putExtra(EXTRA_PATH, path);
			bcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			if (autoplayIntent != null) {
				bcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}
}
