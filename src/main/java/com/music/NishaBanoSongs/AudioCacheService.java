/*
 * Keeps one audio cache map current for the app, starts downloads of its entries through a
 * downloader service, and saves or restores maps through separate saver, loader and updater
 * services. Clients reach it through start intents or by binding. Results come back as local
 * broadcasts, which four inner receivers apply to audioCacheMap and the pending-URL set before
 * re-announcing them as this service's own broadcasts. A static registry keyed by cache file name
 * lets a map be found again across switches and merges. The service stays in the foreground while
 * activeDownloads is above zero, and saves changed data when the count returns to zero.
 */
package com.music.NishaBanoSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Name of the cache file that audioCacheMap belongs to; empty means none yet. Downloader
	 * events are judged pertinent by comparing against it, and save and load requests with no file
	 * name fall back to it.
	 */
	String currentFile = "";
	LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of this service and outlives any one of them while
	 * the process lives; created lazily by registerMap, and a ConcurrentHashMap so lookups and
	 * updates need no outside locking.
	 */
	private static Map<String, AudioCacheMap> cacheInstances;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads that this service started or tracked and that have not yet ended; each
	 * terminal event for a tracked URL lowers it, and it is clamped at zero so surplus events
	 * cannot push it negative.
	 */
	private int activeDownloads;
	/**
	 * URLs whose downloads are in flight; kept null rather than empty, so every removal sets it
	 * back to null once the last entry goes, and every reader checks for null first.
	 */
	private Set<String> pendingUrls;
	/**
	 * File name to load once the save in flight ends; each saver receiver branch loads it if it is
	 * non-empty and then clears it.
	 */
	private String pendingFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * File the saver is writing, or empty when idle; saver broadcasts for any other name are
	 * ignored, and startSaver will not start a second save under the same name.
	 */
	private String savingFile;
	/**
	 * File the loader is reading, or empty when idle; loadFile uses it to skip a repeat request,
	 * and loader CANCELLED, ERROR and FILE_NOT_FOUND results are matched against it.
	 */
	private String loadingFile;
	/**
	 * When non-null, it receives each status change after the status broadcast has been sent.
	 */
	private AudioCacheControl.StatusListener statusCallback;
	private long lastUpdateTime;
	private long lastSaveTime;
	/**
	 * Taken when a save starts and copied into lastSaveTime only when that save confirms, so a
	 * failed or cancelled save leaves the data marked as changed.
	 */
	private long saveStartTime;

	/**
	 * Records a per-file flag under the key "notfound_" plus the name in this class's private
	 * preferences; a null or empty name writes nothing, and apply() updates memory at once while
	 * writing to disk in the background.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + fileName, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes; an empty name, or one never flagged, gives false.
	 */
	static boolean isNotFound(Context context, String fileName) {
		boolean notFound = false;
		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return notFound;
	}

	/**
	 * lastUpdateTime is set by status changes and loads, and lastSaveTime by a confirmed save to
	 * the time that save started, so changes made while it runs are saved again.
	 * Both start at 0, so nothing counts as changed until the first update.
	 */
	private boolean hasChangedSinceSave() {
		// Example: a save starts at 1000 ms and a status change lands at 1500 ms; when SAVED
		// arrives lastSaveTime becomes 1000, so 1500 > 1000 and the map still counts as changed.
		return (lastUpdateTime > lastSaveTime);
	}

	/**
	 * Saves the current map under currentFile; startSaver also does nothing when currentFile is
	 * empty or a save of that name is already running.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFile, audioCacheMap);
		}
	}

	/**
	 * A null map removes the entry, a null or empty name is ignored, and registering a name again
	 * replaces the map held for it.
	 */
	public static void registerMap(String fileName, AudioCacheMap cacheMap) {
		if (null != fileName && fileName.length() > 0) {
			if (null == cacheInstances) {
				cacheInstances = new ConcurrentHashMap<>();
			}
			if (null != cacheInstances) {
				if (null != cacheMap) {
					cacheInstances.put(fileName, cacheMap);
				} else {
					cacheInstances.remove(fileName);
				}
			}
		}
	}

	/**
	 * Gives null for a null or empty name, before the registry exists, or for a name never
	 * registered.
	 */
	public static AudioCacheMap findMap(String fileName) {
		AudioCacheMap found = null;
		if (null != fileName && fileName.length() > 0) {
			if (null != cacheInstances) {
				found = cacheInstances.get(fileName);
			}
		}
		return found;
	}

	public AudioCacheService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new binder constructed with this service instance.
		return new LocalBinder<>(AudioCacheService.this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again after all of them have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the receivers below are registered and before any send method runs.
		broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the id used here must match the one given
		// to the builder in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer has already built a map; it is replaced here only when it was
		// nulled or set to AudioCacheMap.EMPTY.
		if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
			audioCacheMap = new AudioCacheMap(removalListener);
		}
		// Attaching statusListener makes every status change on the map stamp lastUpdateTime,
		// which is what hasChangedSinceSave compares.
		audioCacheMap.statusListener = statusListener;
		// Each receiver is created and registered only while its field is null, so a repeated
		// onCreate cannot register the same receiver twice.
		if (null == downloaderReceiver) {
			IntentFilter dlIntentFilter = new IntentFilter("com.music.NishaBanoSongs.FileDownloader.broadcast.DOWNLOADED");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.FileDownloader.broadcast.DOWNLOADING");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.FileDownloader.broadcast.PROGRESS");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.FileDownloader.broadcast.CANCELLED");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.FileDownloader.broadcast.ERROR");

			dlIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, dlIntentFilter);
			}
		}
		if (null == saverReceiver) {
			IntentFilter dlIntentFilter = new IntentFilter("com.music.NishaBanoSongs.AudioCacheSaver.broadcast.SAVED");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.AudioCacheSaver.broadcast.CANCELLED");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.AudioCacheSaver.broadcast.ERROR");

			dlIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, dlIntentFilter);
				savingFile = "";
			}
		}
		if (null == loaderReceiver) {
			IntentFilter dlIntentFilter = new IntentFilter("com.music.NishaBanoSongs.AudioCacheLoader.broadcast.LOADED");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.AudioCacheLoader.broadcast.CANCELLED");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.AudioCacheLoader.broadcast.ERROR");
			dlIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, dlIntentFilter);
				loadingFile = "";
			}
		}

		if (null == updaterReceiver) {
			IntentFilter dlIntentFilter = new IntentFilter("com.music.NishaBanoSongs.AudioCacheUpdater.broadcast.SAVED");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.AudioCacheUpdater.broadcast.CANCELLED");
			dlIntentFilter.addAction("com.music.NishaBanoSongs.AudioCacheUpdater.broadcast.ERROR");
			dlIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, dlIntentFilter);
			}
		}

	}

	/**
	 * Handles results from AudioCacheUpdater, which writes a finished download into a cache file
	 * other than the current one. When the URL is still pending here, it also finishes the
	 * per-download bookkeeping that the downloader receiver skipped.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.music.NishaBanoSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String notificationUrl = intent.getStringExtra("com.music.NishaBanoSongs.extra.KEY");
				if (null != notificationUrl && notificationUrl.length() > 0) {
					String destinationFile = intent.getStringExtra("com.music.NishaBanoSongs.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.music.NishaBanoSongs.extra.AUTOPLAY", false);
					// The caller's PendingIntent is fired if one was passed along; a PendingIntent
					// that has since been cancelled is ignored.
					if (autoplay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.music.NishaBanoSongs.extra.AUTOPLAY_INTENT");
						if (null != autoPlayIntent) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					// Pending means the download is still counted in activeDownloads; an untracked
					// URL only gets the DOWNLOADED re-broadcast.
					if (isPending(notificationUrl)) {
						// the update was caused by a download
						if (pendingUrls != null) {
							pendingUrls.remove(notificationUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						sendDownloadedBroadcast(notificationUrl, destinationFile);
						// Example: with two downloads active, the first end takes the count from 2
						// to 1 and foreground stays; the second takes it to 0, which saves changes
						// and calls stopForeground(true), removing the notification as well.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						sendDownloadedBroadcast(notificationUrl, destinationFile);
					}
				}
				return;
			}

			// A cancel only frees the pending slot and the counter, and is not re-broadcast.
			if ("com.music.NishaBanoSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String notificationUrl = intent.getStringExtra("com.music.NishaBanoSongs.extra.KEY");
				if (null != notificationUrl && notificationUrl.length() > 0) {
					if (isPending(notificationUrl)) {
						// the update was caused by a download
						if (pendingUrls != null) {
							pendingUrls.remove(notificationUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			// Handled the same way as a cancel; no error broadcast is sent from here.
			if ("com.music.NishaBanoSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String notificationUrl = intent.getStringExtra("com.music.NishaBanoSongs.extra.KEY");
				if (null != notificationUrl && notificationUrl.length() > 0) {
					if (isPending(notificationUrl)) {
						// the update was caused by a download
						if (pendingUrls != null) {
							pendingUrls.remove(notificationUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Turns downloader events into map status changes, pending-set updates and this service's
	 * broadcasts. An event is pertinent when its cache file name equals currentFile; events for
	 * other files still act on the current map when the URL is stored in it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.AUDIO_CACHE_FILENAME");
			// Example: a download starts while currentFile is "a" and the user then switches to
			// "b"; the event carries "a", so it is not pertinent, and it changes the map only if
			// the URL is also stored in b's map.
			boolean isPertinent = cacheFileName != null && cacheFileName.equals(currentFile);
			if ("com.music.NishaBanoSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String urlString = intent.getStringExtra("com.music.NishaBanoSongs.extra.FROM_URI");
				if (null != urlString && urlString.length() > 0 && (isPertinent || audioCacheMap.isStored(urlString))) {
					String toPath = intent.getStringExtra("com.music.NishaBanoSongs.extra.TO_PATH");
					audioCacheMap.setStatus(urlString, CacheItem.State.DOWNLOADING);
					// pendingUrls is a set, so repeated DOWNLOADING events for one URL add it
					// once.
					addPendingUrl(urlString);
					sendDownloadingBroadcast(urlString, toPath);
				}
			}
			if ("com.music.NishaBanoSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String urlString = intent.getStringExtra("com.music.NishaBanoSongs.extra.FROM_URI");
				if (null != urlString && urlString.length() > 0) {
					if (isPertinent || audioCacheMap.isStored(urlString)) {
						String toPath = intent.getStringExtra("com.music.NishaBanoSongs.extra.TO_PATH");
						audioCacheMap.setCached(urlString, true);
						audioCacheMap.setStatus(urlString, CacheItem.State.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.music.NishaBanoSongs.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.music.NishaBanoSongs.extra.AUTOPLAY_INTENT");
							if (null != autoPlayIntent) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException ignore) { }
							}
						}
						// Must be read before the removal below, because isPending returns false
						// for this URL once it has been removed.
						boolean gotIt = (isPertinent || isPending(urlString));
						if (pendingUrls != null) {
							pendingUrls.remove(urlString);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						sendDownloadedBroadcast(urlString, toPath);
						// Only pertinent or pending downloads lower the counter, so a stray
						// DOWNLOADED cannot end foreground for downloads still running.
						if (gotIt) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// When the URL is also stored in the current map, the branch above and this
					// one both run: the current map is updated, and the other file is updated by
					// the updater service.
					if (!isPertinent) {
						// the download belongs to a cache file that is not the current one
						final String toPath = intent.getStringExtra("com.music.NishaBanoSongs.extra.TO_PATH");
						if (null != cacheFileName && !cacheFileName.isEmpty()) {
							if (null != urlString && !urlString.isEmpty()) {
								if (null != toPath && !toPath.isEmpty()) {
									Intent saverIntent = new Intent("com.music.NishaBanoSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										// All of the original extras are copied so autoplay
										// settings reach the updater, then the three extras it
										// keys on are set explicitly.
										saverIntent.putExtras(intent.getExtras());
									}
									saverIntent.putExtra("com.music.NishaBanoSongs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
									saverIntent.putExtra("com.music.NishaBanoSongs.extra.KEY", urlString);
									saverIntent.putExtra("com.music.NishaBanoSongs.extra.PATH", toPath);
									// Starts the updater as a foreground service, since Android 8
									// limits background service starts; ContextCompat uses plain
									// startService below that version.
									ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
								}
							}
						}
					}
				}
				return;
			}
			if ("com.music.NishaBanoSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String urlString = intent.getStringExtra("com.music.NishaBanoSongs.extra.FROM_URI");
				if (null != urlString && urlString.length() > 0 && (isPertinent || audioCacheMap.isStored(urlString))) {
					long progressBytes = intent.getLongExtra("com.music.NishaBanoSongs.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.music.NishaBanoSongs.extra.TOTAL_BYTES", 0L);
					String localFile = intent.getStringExtra("com.music.NishaBanoSongs.extra.TO_PATH");
					// Shows only the last path segment: "/data/x/song.mp3" gives "song.mp3"; a
					// path with no '/' but backslashes, such as "a\\b.mp3", gives "b.mp3"; a path
					// with neither keeps the whole string.
					String fileName = localFile == null ? "" : localFile;
					if (localFile != null) {
						int index = localFile.lastIndexOf('/');
						if (index < 0) {
							index = localFile.lastIndexOf('\\');
						}
						if (index >= 0) {
							fileName = localFile.substring(index + 1);
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Uses the same id as startForeground in download, so the foreground
					// notification is updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.music.NishaBanoSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String urlString = intent.getStringExtra("com.music.NishaBanoSongs.extra.FROM_URI");
				if (null != urlString && urlString.length() > 0 && (isPertinent || audioCacheMap.isStored(urlString))) {
					// Status moves to CANCELLED for any pertinent or stored URL, but the counter
					// only drops for pertinent or pending ones.
					audioCacheMap.setStatus(urlString, CacheItem.State.CANCELLED);
					if (isPertinent || isPending(urlString)) {
						if (pendingUrls != null) {
							pendingUrls.remove(urlString);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.music.NishaBanoSongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String urlString = intent.getStringExtra("com.music.NishaBanoSongs.extra.FROM_URI");
				if (null != urlString && urlString.length() > 0 && (isPertinent || audioCacheMap.isStored(urlString))) {
					audioCacheMap.setStatus(urlString, CacheItem.State.ERROR);
					String msg = intent.getStringExtra("com.music.NishaBanoSongs.extra.ERROR_MESSAGE");
					// A non-empty message is sent in the FILE extra through sendErrorMessage;
					// otherwise the error broadcast carries an empty FILE.
					if (msg != null && msg.length() > 0) {
						sendErrorMessage(msg);
					} else {
						sendErrorBroadcast();
					}
					if (isPertinent || isPending(urlString)) {
						if (pendingUrls != null) {
							pendingUrls.remove(urlString);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts only results whose file name equals savingFile, so a late result from an older save
	 * is ignored. Every branch clears savingFile so the next save can start, then loads
	 * pendingFile if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.NishaBanoSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFile)) {
					// Only a confirmed save moves lastSaveTime, and it moves to the time the save
					// started, not to now.
					lastSaveTime = saveStartTime;
					sendSavedBroadcast(fileName);
					savingFile = "";
					if (null != pendingFile && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}
			if ("com.music.NishaBanoSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFile)) {
					// lastSaveTime is left unchanged, so the next saveIfChanged tries again.
					sendCancelledBroadcast(fileName);
					savingFile = "";
					if (null != pendingFile && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}
			if ("com.music.NishaBanoSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFile)) {
					sendErrorBroadcast();
					savingFile = "";
					if (null != pendingFile && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Applies loader results. A plain LOADED for the current file installs the loaded map. A
	 * merge-and-delete LOADED for another file folds that file's map together with the current
	 * one, makes it current, then deletes the source file and its registry entry.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.NishaBanoSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.FILENAME");
				if (null != fileName && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.music.NishaBanoSongs.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Merge-and-delete only acts on a file other than the current one; if no
						// map is registered under that name, nothing happens and no broadcast is
						// sent.
						if (fileName.length() > 0 && !fileName.equals(currentFile)) {
							AudioCacheMap mapFound = AudioCacheService.findMap(fileName);
							if (null != mapFound) {
								if (mapFound != null) {
									mapFound.removalListener = removalListener;
									mapFound.statusListener = statusListener;
									if (mapFound != audioCacheMap) {
										if (null != audioCacheMap) {
											// The map just loaded is merged with the current one
											// before it takes the current one's place.
											mapFound.merge(audioCacheMap);
										}
									}
									audioCacheMap = mapFound;
									// The merged map is registered under currentFile, so a later
									// findMap for the current file returns it.
									registerMap(currentFile, audioCacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete runs in the background and its
								// result is ignored.
								File file2kill = getFileStreamPath(fileName);
								final String path2kill = file2kill.getAbsolutePath();
								if (file2kill.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public final void onDeleteResult(boolean success) { }
									}).execute(path2kill);
								}
								// The source file is flagged as not found in preferences, and its
								// registry entry is dropped below.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0) {
									if (null != cacheInstances) {
										cacheInstances.remove(fileName);
									}
								}
								// Stamping the time marks the merged map as changed, so the next
								// saveIfChanged writes it under currentFile.
								lastUpdateTime = System.currentTimeMillis();
								sendLoadedBroadcast(fileName);
							}
						}
					} else {
						if (fileName.equals(currentFile)) {
							switchCurrent(fileName, true);
							if (fileName.equals(pendingFile)) {
								pendingFile = "";
							}
							lastUpdateTime = System.currentTimeMillis();
							sendLoadedBroadcast(fileName);
							// loadingFile is cleared only after switchCurrent; if no map is
							// registered under the name, the loadFile call inside switchCurrent
							// still sees this file loading and does not start a second load.
							loadingFile = "";
						}
					}
				}
				return;
			}
			if ("com.music.NishaBanoSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.FILENAME");
				if (null != fileName && fileName.equals(loadingFile)) {
					sendCancelledBroadcast(fileName);
					loadingFile = "";
				}
				return;
			}
			if ("com.music.NishaBanoSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.music.NishaBanoSongs.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete load, a missing file is only flagged, and no error is
				// reported.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (null != fileName && fileName.equals(loadingFile)) {
						sendErrorBroadcast();
						loadingFile = "";
					}
				}
				return;
			}

			if ("com.music.NishaBanoSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.music.NishaBanoSongs.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are dropped; only an error for the file being
				// loaded is reported.
				if (!mergeAndDelete) {
					if (null != fileName && fileName.equals(loadingFile)) {
						sendErrorBroadcast();
						loadingFile = "";
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START does nothing beyond starting the service; the other actions are dispatched below.
		if (!action.equals("com.music.NishaBanoSongs.AudioCache.action.START")) {
			if (action.equals("com.music.NishaBanoSongs.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.FILENAME");
				// An absent or empty FILENAME falls back to currentFile; if both are empty,
				// saveFile gets a name that startSaver ignores.
				if ((null == fileName || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
				boolean onlyIfChanged = intent.getBooleanExtra("com.music.NishaBanoSongs.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set, nothing is saved unless a change came after the last
				// confirmed save.
				if (!onlyIfChanged || hasChangedSinceSave()) {
					saveFile(fileName);
				}
			} else if (action.equals("com.music.NishaBanoSongs.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.music.NishaBanoSongs.extra.FILENAME");
				if ((null == fileName || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
				// Another file becomes the current one, as when the screen switches, once the
				// outgoing map is saved; its LOADED result is then taken up.
				if (null != fileName && fileName.length() > 0 && !fileName.equals(currentFile)) {
					// Must come before switchCurrent, which replaces both currentFile and
					// audioCacheMap; afterwards the outgoing map could no longer be saved under
					// its own name.
					saveIfChanged();
					switchCurrent(fileName, false);
				} else {
					// Same file or no name: reload it; loadFile ignores an empty name and a file
					// that is already loading.
					loadFile(fileName);
				}
			} else if (action.equals("com.music.NishaBanoSongs.AudioCache.action.SET_ITEM")) {

			} else if (action.equals("com.music.NishaBanoSongs.AudioCache.action.DOWNLOAD")) {
				String uriString = intent.getStringExtra("com.music.NishaBanoSongs.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.music.NishaBanoSongs.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.music.NishaBanoSongs.extra.AUTOPLAY", false);
				PendingIntent autoPlayIntent = intent.getParcelableExtra("com.music.NishaBanoSongs.extra.AUTOPLAY_INTENT");
				download(uriString, overwrite, autoplay, autoPlayIntent);
			} else if (action.equals("com.music.NishaBanoSongs.AudioCache.action.DELETE")) {
				String uriString = intent.getStringExtra("com.music.NishaBanoSongs.extra.FROM_URI");
				deleteFromCache(uriString);
			}
		}
		// START_NOT_STICKY: if the system kills the process, the service is not recreated until a
		// new start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no late broadcast touches the map while it is
		// released.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Any final save is only started here; its result broadcast is not received, because the
		// saver receiver is already gone.
		saveIfChanged();
		if (null != audioCacheMap) {
			// The map may stay reachable through the static registry; detaching the listeners
			// stops it from calling back into this destroyed instance.
			audioCacheMap.statusListener = null;
			audioCacheMap.removalListener = null;
		}
		audioCacheMap = null;
		super.onDestroy();
	}

	/**
	 * Built once and reused, so each PROGRESS event only changes text and progress;
	 * setOnlyAlertOnce keeps those frequent updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Creates the set on first use, since it is kept null while empty.
	 */
	private void addPendingUrl(String uriString) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(uriString);
	}


	final boolean isPending(String uriString) {
		// Null-safe for both the set and the argument, giving false in either case.
		return (pendingUrls != null && uriString != null && pendingUrls.contains(uriString));
	}

	/**
	 * Attached to every map this service makes current; a successful removal is sent as DELETED,
	 * and a failed one as ERROR with a localized message naming the path.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
		@Override
		public final void onRemoved(String key, String filePath, boolean success) {
			if (success) {
				sendDeletedBroadcast(key, filePath);
			} else {
				String msg = getString(R.string.unable_to_delete_file, filePath);
				sendErrorMessage(key, msg);
			}
		}
	};

	/**
	 * Field initializers run in textual order, so removalListener is already set here;
	 * statusListener is declared below and is attached later in onCreate.
	 */
	AudioCacheMap audioCacheMap = new AudioCacheMap(removalListener);

	/**
	 * Each status change on the attached map stamps lastUpdateTime, broadcasts STATUS_CHANGE, and
	 * then informs statusCallback if one is set.
	 */
	private AudioCacheControl.StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String url, CacheItem.State status) {
			lastUpdateTime = System.currentTimeMillis();
			sendStatusChangedBroadcast(url, status);
			if (statusCallback != null) {
				statusCallback.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * A name with no registered map gets a fresh map, registered and made current at once, and a
	 * load is started whose LOADED result fills it in. A known map is reused with this service's
	 * listeners attached, merged with the current map only when forced. currentFile changes last
	 * in both cases.
	 */
	final void switchCurrent(String newCurrent, boolean forceSwitch) {
		AudioCacheMap newCacheMap = findMap(newCurrent);
		if (newCacheMap == null) {
			AudioCacheMap tempMap = new AudioCacheMap(AudioCacheService.this.removalListener);
			tempMap.statusListener = statusListener;
			registerMap(newCurrent, tempMap);
			audioCacheMap = tempMap;
			loadFile(newCurrent);
		} else {
			newCacheMap.removalListener = removalListener;
			newCacheMap.statusListener = statusListener;
			if (forceSwitch && audioCacheMap != null) {
				if (newCacheMap != audioCacheMap) {
					newCacheMap.merge(audioCacheMap);
				}
			}
			audioCacheMap = newCacheMap;
		}
		currentFile = newCurrent;
	}

	final void loadFile(String newCurrent) {
		// Nothing happens for a null or empty name, or for the file already loading; loadingFile
		// is set before the service starts, so a quick repeat call is skipped.
		if (null != newCurrent && newCurrent.length() > 0 && !newCurrent.equals(loadingFile)) {
			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.music.NishaBanoSongs.extra.FILENAME", newCurrent);
			loadingFile = newCurrent;
			startService(loaderIntent);
			if (newCurrent.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	private void startSaver(String fileName, AudioCacheMap mapToSave) {
		// No save starts for an empty name or a null map, and none while a save of the same name
		// is in flight.
		if (null != fileName && fileName.length() > 0 && null != mapToSave) {
			if (!fileName.equals(savingFile)) {
				Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				// The map is registered under the file name before the saver starts, so it can be
				// found by that name through findMap.
				registerMap(fileName, mapToSave);
				saverIntent.putExtra("com.music.NishaBanoSongs.extra.FILENAME", fileName);
				savingFile = fileName;
				// Stamped before the saver is started, so any change made during the save counts
				// as newer than the save.
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}

	final void saveFile(String fileName) {
		// Always saves the current map, whatever file name is given.
		startSaver(fileName, audioCacheMap);
	}

	/**
	 * Every send method below posts through the local broadcast manager with the default category,
	 * so only receivers inside this app get them.
	 */
	final void sendSavedBroadcast(String fileName) {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.SAVED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.music.NishaBanoSongs.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(bcast);
	}

	final void sendLoadedBroadcast(String fileName) {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.LOADED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.music.NishaBanoSongs.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(bcast);
	}

	final void sendDownloadingBroadcast(String fromUri, String toPath) {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.DOWNLOADING");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.music.NishaBanoSongs.extra.FROM_URI", fromUri);
		bcast.putExtra("com.music.NishaBanoSongs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(bcast);
	}

	final void sendDownloadedBroadcast(String fromUri, String toPath) {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.DOWNLOADED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.music.NishaBanoSongs.extra.FROM_URI", fromUri);
		bcast.putExtra("com.music.NishaBanoSongs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(bcast);
	}

	final void sendDeletedBroadcast(String fromUri, String oldPath) {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.DELETED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.music.NishaBanoSongs.extra.FROM_URI", fromUri);
		// The path of the removed file travels in the TO_PATH extra.
		bcast.putExtra("com.music.NishaBanoSongs.extra.TO_PATH", oldPath);
		broadcastManager.sendBroadcast(bcast);
	}

	final void sendCancelledBroadcast(String fileName) {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.CANCELLED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.music.NishaBanoSongs.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(bcast);
	}

	final void sendStatusChangedBroadcast(String url, CacheItem.State newStatus) {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.STATUS_CHANGE");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum constant name, so receivers can turn it back with
		// CacheItem.State.valueOf.
		bcast.putExtra("com.music.NishaBanoSongs.extra.STATUS", newStatus.name());
		bcast.putExtra("com.music.NishaBanoSongs.extra.FILE", url);
		broadcastManager.sendBroadcast(bcast);
	}

	final void sendErrorMessage(String message) {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This variant puts the message text in the FILE extra; the two-argument variant puts it
		// in ERROR_MESSAGE and the URL in FILE.
		bcast.putExtra("com.music.NishaBanoSongs.extra.FILE", message);
		broadcastManager.sendBroadcast(bcast);
	}

	final void sendErrorBroadcast() {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.music.NishaBanoSongs.extra.FILE", "");
		broadcastManager.sendBroadcast(bcast);
	}

	final void sendErrorMessage(String url, String message) {
		Intent bcast = new Intent();
		bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.music.NishaBanoSongs.extra.ERROR_MESSAGE", message);
		bcast.putExtra("com.music.NishaBanoSongs.extra.FILE", url);
		broadcastManager.sendBroadcast(bcast);
	}

	public final boolean enqueueDownload(String uriString) {
		// Queues a download with no overwrite and no autoplay.
		return download(uriString, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when it is cached and its file exists (sending
	 * ALREADY_IN_CACHE), or when a download has been started. Returns false when there is no map,
	 * the URI is null or empty, or the network is reported unavailable.
	 */
	public final boolean download(String uri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// enqueues the download operation to be run in the background
		if (isPending(uri)) {
			return true;
		}
		if (null != audioCacheMap) {
			if (uri != null && uri.length() > 0) {
				if (!forceOverwrite) {
					if (audioCacheMap.isInCache(uri)) {
						String cachePath = audioCacheMap.getCachePath(uri);
						File cacheFile = new File(cachePath);
						// An entry whose cached file has gone missing falls through and is
						// downloaded again.
						if (cacheFile.exists()) {
							audioCacheMap.setStatus(uri, CacheItem.State.READY);
							Intent bcast = new Intent();
							bcast.setAction("com.music.NishaBanoSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra("com.music.NishaBanoSongs.extra.FROM_URI", uri);
							bcast.putExtra("com.music.NishaBanoSongs.extra.TO_PATH", cachePath);
							broadcastManager.sendBroadcast(bcast);
							if (autoplay && null != autoplayIntent) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) { }
							}
							return true;
						}
					}
				}

				if (NetworkUtils.isAvailable()) {
					// Reaching this point needs network; the entry is marked QUEUED and given a
					// freshly generated cache path before the downloader is told where to write.
					audioCacheMap.setStatus(uri, CacheItem.State.QUEUED);

					File parentFile = new File(audioCacheMap.getDirectory());
					parentFile.mkdirs();
					String cachePath = audioCacheMap.generateCachePath(uri);
					audioCacheMap.setCachePath(uri, cachePath);

					Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
					downloadIntent.putExtra("com.music.NishaBanoSongs.extra.FROM_URI", uri);
					downloadIntent.putExtra("com.music.NishaBanoSongs.extra.TO_PATH", audioCacheMap.getCachePath(uri));
					downloadIntent.putExtra("com.music.NishaBanoSongs.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.music.NishaBanoSongs.extra.AUTOPLAY", autoplay);
					// Tags the download with the cache file that is current now, so its later
					// events can be judged pertinent even after a switch.
					downloadIntent.putExtra("com.music.NishaBanoSongs.extra.AUDIO_CACHE_FILENAME", currentFile);
					downloadIntent.putExtra("com.music.NishaBanoSongs.extra.TIMESTAMP", System.currentTimeMillis());
					if (null != autoplayIntent) {
						downloadIntent.putExtra("com.music.NishaBanoSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					downloadIntent.putExtra("com.music.NishaBanoSongs.extra.OVERWRITE", false);

					ArrayList<String> unacceptable = new ArrayList<>();
					unacceptable.add("text/html");
					downloadIntent.putStringArrayListExtra("com.music.NishaBanoSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

					// The count goes up before startForeground, and the URL is added to
					// pendingUrls, so a repeat request for the same URI returns true at the top
					// without being counted twice.
					activeDownloads++;
					final Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					startForeground(R.id.audio_download_notification, notification);
					startService(downloadIntent);
					addPendingUrl(uri);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true whenever the entry is in the cache, even when its path is empty or the later
	 * delete fails; the outcome arrives as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteFromCache(final String fromUri) {
		if (null != audioCacheMap) {
			if (fromUri != null && fromUri.length() > 0) {
				if (audioCacheMap.isInCache(fromUri)) {
					final String filePath = audioCacheMap.getCachePath(fromUri);
					if (null != filePath && filePath.length() > 0) {
						File file2kill = new File(filePath);
						if (file2kill.exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
								@Override
								public final void onDeleteResult(boolean success) {
									if (success) {
										audioCacheMap.setCached(fromUri, false);
										audioCacheMap.setStatus(fromUri, CacheItem.State.READY);
										sendDeletedBroadcast(fromUri, filePath);
									} else {
										String msg = getString(R.string.unable_to_delete_file, filePath);
										sendErrorMessage(fromUri, msg);
									}
								}
							}).execute(filePath);
						} else {
							// When the file is already gone, the entry is only reset to uncached
							// and READY, and no DELETED broadcast is sent.
							audioCacheMap.setCached(fromUri, false);
							audioCacheMap.setStatus(fromUri, CacheItem.State.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	public final CacheItem getCacheItem(String key) {
		// After onDestroy the map is null, so this returns CacheItem.empty() instead.
		if (null != audioCacheMap) {
			return audioCacheMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean isStored(String key) {
		// Like the accessors below, this returns a default (false or an empty string) once the map
		// has been released.
		boolean is = false;
		if (null != audioCacheMap) {
			is = audioCacheMap.isStored(key);
		}
		return is;
	}

	public final boolean isInCache(String key) {
		boolean is = false;
		if (null != audioCacheMap) {
			is = audioCacheMap.isInCache(key);
		}
		return is;
	}

	public final String getCachePath(String key) {
		String is = "";
		if (null != audioCacheMap) {
			is = audioCacheMap.getCachePath(key);
		}
		return is;
	}

	public final void setCached(String key, boolean isCached) {
		if (null != audioCacheMap) {
			audioCacheMap.setCached(key, isCached);
		}
	}

	public final void setStatus(String key, CacheItem.State status) {
		if (null != audioCacheMap) {
			audioCacheMap.setStatus(key, status);
		}
	}

	/**
	 * The resume position is stored through the map's setProgress.
	 */
	public final void setResumePosition(String key, int position) {
		if (null != audioCacheMap) {
			audioCacheMap.setProgress(key, position);
		}
	}

}
