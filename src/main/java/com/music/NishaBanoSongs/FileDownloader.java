/*
 * Runs downloads one at a time on the IntentService worker. Each request arrives as an intent that
 * onHandleIntent passes to download. Cancel intents act twice: onStartCommand records them in
 * cancelRequests on the main thread at once, so the worker can see them during an earlier
 * download's copy loop. Later, their turn in the queue removes the entry. A download that gets as
 * far as the DOWNLOADING broadcast then sends PROGRESS broadcasts and ends with exactly one
 * DOWNLOADED, CANCELLED or ERROR broadcast. onCreate initialises NetworkUtils before any request
 * is handled.
 */
package com.music.NishaBanoSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url per request into a local file, one request after the other, and reports each
 * step by local broadcast. The file is written under a temporary name and renamed when complete,
 * so a failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.music.NishaBanoSongs.FileDownloader.action.CANCEL";
	/**
	 * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
	 * ERROR.
	 */
	static final String BROADCAST_PREFIX = "com.music.NishaBanoSongs.FileDownloader.broadcast.";
	static final String EXTRA_FROM_URI = "com.music.NishaBanoSongs.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.music.NishaBanoSongs.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.music.NishaBanoSongs.extra.ACCEPT_HEADER";
	static final String EXTRA_AUTOPLAY = "com.music.NishaBanoSongs.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.music.NishaBanoSongs.extra.AUTOPLAY_INTENT";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.music.NishaBanoSongs.extra.AUDIO_CACHE_FILENAME";
	/**
	 * Compared against cancelRequests: a download without it counts as time 0, and a cancel
	 * without it counts as Long.MAX_VALUE.
	 */
	static final String EXTRA_TIMESTAMP = "com.music.NishaBanoSongs.extra.TIMESTAMP";
	static final String EXTRA_OVERWRITE = "com.music.NishaBanoSongs.extra.OVERWRITE";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.music.NishaBanoSongs.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = "com.music.NishaBanoSongs.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.music.NishaBanoSongs.extra.TOTAL_BYTES";
	static final String EXTRA_ERROR_MESSAGE = "com.music.NishaBanoSongs.extra.ERROR_MESSAGE";

	/** Progress is broadcast at most this often. */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Cancel requests by url, with the time each was asked. A download of that url requested at or
	 * before that time is cancelled, whether it is running or still queued. Written on the main
	 * thread, read by the worker.
	 */
	private final ConcurrentHashMap<String, Long> cancelRequests = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
	}

	/**
	 * A cancel request is recorded here, before it joins the queue behind the download it is meant
	 * to stop. It still goes through the queue, so the service stops as usual when the queue is empty.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			if (url != null && url.length() > 0) {
				// put replaces any earlier entry for the url, so the most recent cancel's time is
				// the one compared.
				cancelRequests.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Every download queued before this request has been handled by now.
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			if (url != null) {
				// The two-argument remove only deletes the entry while it still holds this
				// request's time, so a newer cancel for the same url, recorded after this one
				// joined the queue, stays in force.
				cancelRequests.remove(url, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
			}
			return;
		}
		download(intent);
	}

	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelRequests.get(url);
		// Example: a cancel stamped 1000 stops downloads stamped 900 or 1000 but not one stamped
		// 1100.
		return cancelTime != null && cancelTime.longValue() >= timestamp;
	}

	private void download(Intent request) {
		String url = request.getStringExtra(EXTRA_FROM_URI);
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
		// With no url, nothing is broadcast at all.
		if (url == null || url.length() == 0) {
			return;
		}
		if (toPath == null || toPath.length() == 0) {
			sendError(request, "No file to download " + url + " to");
			return;
		}
		if (isCancelled(url, timestamp)) {
			send(request, "CANCELLED");
			return;
		}
		File target = new File(toPath);
		// An existing target counts as done and is reported as DOWNLOADED without connecting,
		// unless EXTRA_OVERWRITE is true.
		if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			sendDownloaded(request, toPath);
			return;
		}

		Intent downloading = newBroadcast(request, "DOWNLOADING");
		downloading.putExtra(EXTRA_TO_PATH, toPath);
		broadcast(downloading);

		// The bytes go to toPath plus ".part" until the copy is complete.
		File partFile = new File(toPath + ".part");
		URLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		String error = null;
		try {
			connection = new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.connect();
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				int code = http.getResponseCode();
				// Any status outside 2xx stops the download before the body is read.
				if (code < 200 || code > 299) {
					error = "HTTP " + code + " " + http.getResponseMessage() + ": " + url;
				}
			}
			if (error == null) {
				String mimeType = connection.getContentType();
				ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				if (mimeType != null && unacceptable != null) {
					// Parameters are dropped before comparing, so "Audio/MPEG; charset=x" is
					// tested as "audio/mpeg".
					String baseType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
					for (String refused : unacceptable) {
						if (baseType.equalsIgnoreCase(refused)) {
							error = "Not an audio file (" + baseType + "): " + url;
						}
					}
				}
			}
			if (error == null) {
				File parent = partFile.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				// getContentLength gives -1 when the length is unknown, so a total of 0 in
				// PROGRESS means unknown.
				long total = Math.max(0, connection.getContentLength());
				long done = 0;
				long lastProgress = 0;
				in = connection.getInputStream();
				out = new FileOutputStream(partFile);
				byte[] buffer = new byte[16384];
				int count;
				// Cancellation is checked before every read, so a cancel takes effect after at
				// most one more buffer of up to 16384 bytes.
				while (!isCancelled(url, timestamp) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					long now = SystemClock.elapsedRealtime();
					// lastProgress starts at 0 and elapsedRealtime counts from boot, so the first
					// chunk normally broadcasts at once, and later ones at most every 500 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						sendProgress(request, toPath, done, total);
					}
				}
				// A cancel that arrives after the last read still discards the finished file.
				complete = !isCancelled(url, timestamp);
				if (complete) {
					// Total is raised to at least done, so a server that gave no length ends at
					// 100%: total 0 and done 5000 are reported as 5000 of 5000.
					sendProgress(request, toPath, done, Math.max(total, done));
				}
			}
		} catch (IOException e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} catch (RuntimeException e) {
			// A malformed url can surface as an IllegalArgumentException from the connection.
			error = e.toString();
		} finally {
			// The output is closed before the rename further down, so every byte is in the part
			// file when it is moved.
			closeQuietly(out);
			closeQuietly(in);
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}

		if (complete && error == null) {
			// With EXTRA_OVERWRITE the old file is removed first, because File.renameTo may fail
			// when the destination exists.
			if (target.exists()) {
				target.delete();
			}
			if (partFile.renameTo(target)) {
				sendDownloaded(request, toPath);
				return;
			}
			error = "Unable to write " + toPath;
		}
		// Reached on every path that did not rename, so the part file never outlives a failed or
		// cancelled download.
		partFile.delete();
		if (error != null) {
			sendError(request, error);
		} else {
			send(request, "CANCELLED");
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * A broadcast of the given kind carrying the request's url and cache file name.
	 */
	private Intent newBroadcast(Intent request, String kind) {
		Intent bcast = new Intent(BROADCAST_PREFIX + kind);
		// LocalBroadcastManager only delivers to filters that list every category of the intent,
		// so receivers must include CATEGORY_DEFAULT.
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		bcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return bcast;
	}

	private void broadcast(Intent bcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}

	private void send(Intent request, String kind) {
		broadcast(newBroadcast(request, kind));
	}

	private void sendProgress(Intent request, String toPath, long done, long total) {
		Intent progress = newBroadcast(request, "PROGRESS");
		progress.putExtra(EXTRA_TO_PATH, toPath);
		progress.putExtra(EXTRA_PROGRESS_BYTES, done);
		progress.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcast(progress);
	}

	private void sendDownloaded(Intent request, String toPath) {
		Intent downloaded = newBroadcast(request, "DOWNLOADED");
		downloaded.putExtra(EXTRA_TO_PATH, toPath);
		downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		// The autoplay PendingIntent is copied only when the request carried one.
		PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		broadcast(downloaded);
	}

	private void sendError(Intent request, String message) {
		Intent bcast = newBroadcast(request, "ERROR");
		bcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(bcast);
	}
}
