package com.music.NishaBanoSongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track list of a screen: its items, the current track, the shuffle order and the repeat and
 * shuffle modes. Built from the resource arrays by PlaylistExpander, or read back from the saved
 * file through PlaylistFile.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * What asked for an expansion: the app itself or the user.
	 */
	public enum ExpandTrigger {
		AUTOMATIC,
		MANUAL
	}

	/**
	 * Why the list moves on: a user action, or the end of the current track.
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	public String id;
	public String name;
	public String author;
	public String genre;
	public String language;
	public String artwork;
	/**
	 * Asset folder of the tracks; an asset's path is folder + "/" + uri.
	 */
	public String folder;
	public String className;
	public PlaylistExpander.ExpandState source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int currentIndex = noPosition();
	/**
	 * True when the list was read from the saved file.
	 */
	public boolean loaded;
	public List<AudioItem> items = new ArrayList<>();
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;


	Playlist() {
	}


	/**
	 * Builds the list from a loaded file. The file holds everything, so the context is not read.
	 */
	public Playlist(PlaylistFile file, Context context) {
		JSONObject json = file.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		author = json.optString("author", null);
		genre = json.optString("genre", null);
		language = json.optString("language", null);
		artwork = json.optString("artwork", null);
		folder = json.optString("folder", null);
		className = json.optString("className", null);
		String sourceName = json.optString("source", null);
		if (sourceName != null) {
			source = PlaylistExpander.ExpandState.valueOf(sourceName);
		}
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject entry = array.optJSONObject(i);
			AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
					entry.optString("description", null), AudioItem.TrackType.parse(entry.optString("type", null)));
			item.album = entry.optString("album", null);
			item.year = entry.optString("year", null);
			item.genre = entry.optString("genre", null);
			items.add(item);
		}
		array = json.optJSONArray("shuffleOrder");
		for (int i = 0; array != null && i < array.length(); i++) {
			shuffleOrder.add(array.optInt(i));
		}
		int index = json.optInt("currentIndex", noPosition());
		currentIndex = isValidIndex(index) ? index : noPosition();
		loaded = true;
	}


	/**
	 * The list is expandable when the manager service that expands it, Audio552489_PlaylistManager, is enabled.
	 */
	public static boolean isExpandable(Context context) {
		return context.getPackageManager().getComponentEnabledSetting(
				new ComponentName(context, Audio552489_PlaylistManager.class))
				!= PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}


	/**
	 * The index that means "no current track".
	 */
	public static int noPosition() {
		return -1;
	}


	public int size() {
		return items != null ? items.size() : 0;
	}


	/**
	 * Same list when the other one has the same id, whatever its items or position.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && (other == this || ObjectUtils.equal(id, other.id));
	}


	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}


	/**
	 * Null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}


	public void setCurrentIndex(int index) {
		currentIndex = index;
	}


	public int getCurrentIndex() {
		return currentIndex;
	}


	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}


	public boolean isCurrent(int index) {
		return isValidIndex(index) && index == currentIndex;
	}


	/**
	 * The cache is keyed by the track's uri.
	 */
	public String getCacheKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}


	/**
	 * Makes a new random play order over all items.
	 */
	public void shuffle() {
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}


	/**
	 * The play order: the shuffle order under SHUFFLE (made anew when it does not fit the items),
	 * else null for the plain order.
	 */
	private List<Integer> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			shuffle();
		}
		return shuffleOrder;
	}


	/**
	 * Moves to the track at the given place of the play order.
	 */
	private void moveTo(List<Integer> order, int position) {
		currentIndex = order != null ? order.get(position) : position;
	}


	/**
	 * Moves back one track in the play order. Before the first, ALL_TRACKS wraps to the last and
	 * the other modes stay. Returns whether it moved.
	 */
	public boolean previous() {
		List<Integer> order = playOrder();
		int position = order != null ? order.indexOf(currentIndex) : currentIndex;
		if (position > 0) {
			moveTo(order, position - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
			moveTo(order, size() - 1);
			return true;
		}
		return false;
	}


	/**
	 * Moves on one track in the play order; with no current track it starts at the first. A
	 * completed track under ONE_TRACK stays current. After the last, ALL_TRACKS wraps to the
	 * first and the other modes stay. Returns whether there is a track to play.
	 */
	public boolean next(AdvanceReason reason) {
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		int position = order != null ? order.indexOf(currentIndex) : currentIndex;
		if (position + 1 < size()) {
			moveTo(order, position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
			moveTo(order, 0);
			return true;
		}
		return false;
	}


	/**
	 * Builds a playlist from the four parallel resource arrays (files, titles, descriptions and
	 * track types). The path becomes the playlist's folder.
	 */
	public static class PlaylistExpander {

		/**
		 * Progress of an expansion. RESOURCES is not a step: it marks, as a playlist's source, a
		 * list built straight from the resource arrays.
		 */
		public enum ExpandState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED,
			RESOURCES
		}

		public String id;
		public String name;
		public String author;
		public String genre;
		public String language;
		public String artwork;
		public String path;
		public String activityClassName;
		public ExpandTrigger trigger = ExpandTrigger.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpandState source;
		/**
		 * Read by the manager's main thread while its worker expands, hence volatile.
		 */
		public volatile ExpandState state = ExpandState.PENDING;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private List<AudioItem> items = new ArrayList<>();


		/**
		 * For a screen: the list is named after the activity's title.
		 */
		public PlaylistExpander(Context context) {
			this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
		}


		/**
		 * A resource list's id is its asset folder, so the folder survives the manager's rebuild
		 * from the id.
		 */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
			this.path = id;
		}


		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}


		/**
		 * Makes the items from the arrays now, stopping early when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			setTracks(files, titles, descriptions, types);
			run();
			return this;
		}


		private void run() {
			if (isCancelled()) {
				return;
			}
			state = ExpandState.RUNNING;
			items = new ArrayList<>();
			for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.TrackType.parse(entry(types, i))));
			}
			if (!isCancelled()) {
				state = ExpandState.DONE;
			}
		}


		/**
		 * Null past the end of a shorter array.
		 */
		private static String entry(String[] array, int index) {
			return array != null && index < array.length ? array[index] : null;
		}


		/**
		 * Returns the playlist, expanding the tracks first if that has not been done; null once
		 * cancelled.
		 */
		public Playlist build() {
			if (state == ExpandState.PENDING) {
				run();
			}
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : path;
			playlist.name = name;
			playlist.author = author;
			playlist.genre = genre;
			playlist.language = language;
			playlist.artwork = artwork;
			playlist.folder = path;
			playlist.className = activityClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}


		public void cancel() {
			state = ExpandState.CANCELLED;
		}


		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}


	/**
	 * A playlist as saved in the app's private files, as JSON with the time it was written.
	 */
	public static class PlaylistFile {

		public enum SaveState {
			LOADING,
			SAVING,
			SAVED,
			FAILED,
			CANCELLED
		}

		/**
		 * Written by the manager's main thread on cancel while its worker loads or saves.
		 */
		public volatile SaveState state;
		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;


		public PlaylistFile() {
		}


		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}


		/**
		 * Reads the file from the app's private files. A missing file throws
		 * FileNotFoundException, and a file that is not a playlist throws IOException.
		 */
		public void load(Context context, String filename) throws IOException {
			state = SaveState.LOADING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = SaveState.FAILED;
				throw new IOException(e);
			} finally {
				in.close();
			}
			if (!isCancelled()) {
				state = SaveState.SAVED;
			}
		}


		/**
		 * Writes the playlist and the current time as JSON in UTF-8. The play state is not saved.
		 */
		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("author", playlist.author);
				json.put("genre", playlist.genre);
				json.put("language", playlist.language);
				json.put("artwork", playlist.artwork);
				json.put("folder", playlist.folder);
				json.put("className", playlist.className);
				json.put("source", playlist.source != null ? playlist.source.name() : null);
				json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
				json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("album", item.album);
					entry.put("year", item.year);
					entry.put("genre", item.genre);
					entry.put("type", item.trackType.name());
					items.put(entry);
				}
				json.put("items", items);
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}


		public boolean isCancelled() {
			return state == SaveState.CANCELLED;
		}
	}
}
