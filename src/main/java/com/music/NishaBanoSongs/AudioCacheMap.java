package com.music.NishaBanoSongs;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, by track uri. The service's main thread and the workers
 * (loader, saver, list sync) use it at once, so every access is synchronized; the listeners are
 * called outside the lock.
 */
public class AudioCacheMap {
	/**
	 * Told about each downloaded file that the map deletes.
	 */
	public interface RemovalListener {
		void onRemoved(String key, String filePath, boolean success);
	}

	/** A map with no entries, for "no map yet". */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int FORMAT_VERSION = 1;

	volatile AudioCacheControl.StatusListener statusListener;
	volatile RemovalListener removalListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(RemovalListener removalListener) {
		this.removalListener = removalListener;
	}

	public synchronized boolean isStored(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the entry is marked as downloaded (whether its file still exists is not checked).
	 */
	public synchronized boolean isInCache(String key) {
		CacheItem item = key == null ? null : items.get(key);
		return item != null && item.cached;
	}

	/**
	 * The live entry, so later changes show through it; a new empty one when the key is not stored.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.State getState(String key) {
		return getItem(key).state;
	}

	/**
	 * Stores the state, adding the entry if needed, and reports it to the status listener.
	 */
	public void setStatus(String key, CacheItem.State state) {
		if (key == null) {
			return;
		}
		if (state == null) {
			state = CacheItem.State.NONE;
		}
		synchronized (this) {
			obtain(key).state = state;
		}
		notifyStatus(key, state);
	}

	/**
	 * Marks the entry as downloaded or not, adding it if needed. A change of the mark is reported
	 * to the status listener with the entry's state, so the map counts as changed.
	 */
	public void setCached(String key, boolean cached) {
		if (key == null) {
			return;
		}
		CacheItem.State state;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item.cached == cached) {
				return;
			}
			item.cached = cached;
			state = item.state;
		}
		notifyStatus(key, state);
	}

	/**
	 * Returns "" when the key has no file.
	 */
	public synchronized String getCachePath(String key) {
		CacheItem item = key == null ? null : items.get(key);
		return item != null && item.cachePath != null ? item.cachePath : "";
	}

	/**
	 * Points the entry at a new file. A complete file it pointed at before is deleted (and reported
	 * to the removal listener), and the entry is no longer marked as downloaded.
	 */
	public void setCachePath(String key, String path) {
		if (key == null) {
			return;
		}
		if (path == null) {
			path = "";
		}
		String oldPath;
		synchronized (this) {
			CacheItem item = obtain(key);
			oldPath = item.cachePath;
			if (path.equals(oldPath)) {
				return;
			}
			item.cachePath = path;
			item.cached = false;
		}
		deleteFile(key, oldPath);
	}

	/**
	 * Stores the resume position of an entry that is already stored.
	 */
	public synchronized void setProgress(String key, int progress) {
		CacheItem item = key == null ? null : items.get(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	/**
	 * The folder downloads go to: "Music" in the app's external files folder, or "audio" in its
	 * internal files folder when there is no external storage. It needs the Context that
	 * NetworkUtils.init keeps; without one it falls back to the folder java.io.tmpdir names (on
	 * Android that is the app's cache folder).
	 */
	public String getDirectory() {
		Context context = NetworkUtils.getContext();
		File dir = null;
		if (context != null) {
			dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
			if (dir == null) {
				dir = new File(context.getFilesDir(), "audio");
			}
		} else {
			dir = new File(System.getProperty("java.io.tmpdir"), "audio");
		}
		return dir.getAbsolutePath();
	}

	/**
	 * A path in getDirectory named after the track's file name (the last segment of the uri, without
	 * query, in safe characters). A number is put before the extension when that file exists or
	 * another entry already uses the path.
	 */
	public synchronized String generateCachePath(String key) {
		String name = AudioItem.getFileName(key);
		int end = name.length();
		int query = name.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = name.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		name = name.substring(0, end).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0 || name.startsWith(".")) {
			name = "audio" + name;
		}
		String base = name;
		String extension = "";
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			base = name.substring(0, dot);
			extension = name.substring(dot);
		}
		String directory = getDirectory();
		File file = new File(directory, name);
		for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath(), key); i++) {
			file = new File(directory, base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Brings the entries of other into this map; where both have one, other's wins. This map's file
	 * is kept when other's entry has none, and deleted (as by setCachePath) when other's entry
	 * points at another file.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		List<CacheItem> incoming = other.copyItems();
		List<CacheItem> replaced = new ArrayList<>();
		synchronized (this) {
			for (CacheItem item : incoming) {
				CacheItem old = items.get(item.fileName);
				if (old != null && old.cachePath.length() > 0) {
					if (item.cachePath.length() == 0) {
						item.cachePath = old.cachePath;
						item.cached = old.cached;
					} else if (!old.cachePath.equals(item.cachePath)) {
						replaced.add(old);
					}
				}
				items.put(item.fileName, item);
			}
		}
		for (CacheItem old : replaced) {
			deleteFile(old.fileName, old.cachePath);
		}
	}

	/**
	 * Replaces the entries with those read from a stream written by write. An entry that was
	 * downloading when it was written is read as QUEUED, so the list sync can start it again.
	 */
	public synchronized void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		if (data.readInt() != FORMAT_VERSION) {
			throw new IOException("Unknown cache file format");
		}
		items.clear();
		for (int count = data.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			item.fileName = data.readUTF();
			item.cachePath = data.readUTF();
			item.cached = data.readBoolean();
			String stateName = data.readUTF();
			item.progress = data.readInt();
			for (CacheItem.State state : CacheItem.State.values()) {
				if (state.name().equals(stateName)) {
					item.state = state;
				}
			}
			if (item.state == CacheItem.State.DOWNLOADING) {
				item.state = CacheItem.State.QUEUED;
			}
			items.put(item.fileName, item);
		}
	}

	/**
	 * Writes the entries; the stream is flushed but not closed.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(FORMAT_VERSION);
		data.writeInt(items.size());
		for (CacheItem item : items.values()) {
			data.writeUTF(item.fileName);
			data.writeUTF(item.cachePath);
			data.writeBoolean(item.cached);
			data.writeUTF(item.state.name());
			data.writeInt(item.progress);
		}
		data.flush();
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.fileName = key;
			items.put(key, item);
		}
		return item;
	}

	private boolean isPathUsed(String path, String exceptKey) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.cachePath) && !item.fileName.equals(exceptKey)) {
				return true;
			}
		}
		return false;
	}

	private synchronized List<CacheItem> copyItems() {
		List<CacheItem> copies = new ArrayList<>(items.size());
		for (CacheItem item : items.values()) {
			copies.add(item.copy());
		}
		return copies;
	}

	private void notifyStatus(String key, CacheItem.State state) {
		AudioCacheControl.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/**
	 * Deletes a file the map no longer points at, if it exists, and reports the outcome.
	 */
	private void deleteFile(String key, String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			boolean success = file.delete();
			RemovalListener listener = removalListener;
			if (listener != null) {
				listener.onRemoved(key, path, success);
			}
		}
	}
}
