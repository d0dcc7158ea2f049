package com.music.NishaBanoSongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the private file of
 * that name, then reports SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.music.NishaBanoSongs.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
	}

	/**
	 * A service started with startForegroundService must enter the foreground at once (API 26 on),
	 * so this is done before the request joins the queue. The "audio_cache" channel is the one
	 * AudioCacheService creates.
	 */
	static void startInForeground(Service service, int notificationId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOngoing(true)
					.setShowWhen(false)
					.build();
			service.startForeground(notificationId, notification);
		}
	}

	/**
	 * Writes the map to the named private file. It goes to a side file first and replaces the old
	 * file only when complete. Synchronized on the class, as the saver and the updater may write
	 * the same file.
	 */
	static synchronized void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
		String partName = fileName + ".part";
		OutputStream out = new BufferedOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE));
		try {
			map.write(out);
		} finally {
			out.close();
		}
		File partFile = context.getFileStreamPath(partName);
		if (!partFile.renameTo(context.getFileStreamPath(fileName))) {
			partFile.delete();
			throw new IOException("Unable to replace " + fileName);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startInForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findMap(fileName);
		String outcome = "ERROR";
		if (map != null) {
			try {
				writeMap(this, fileName, map);
				outcome = "SAVED";
			} catch (IOException ignore) {
			}
		}
		Intent bcast = new Intent("com.music.NishaBanoSongs.AudioCacheSaver.broadcast." + outcome);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}
}
