/*
 * An IntentService that loads a playlist file, expands the loaded playlist from string-array
 * resources, and saves it back to app-private storage, one intent at a time on its worker thread.
 * Each step records a PlaylistStatus both in the status field and in shared preferences, which the
 * static readStatus helpers let other components query. Results go out as local broadcasts. The
 * static loadedPlaylist links the steps: a load sets it, an expand reads and replaces it, and a
 * save writes it, so expand and save need an earlier successful load. A CANCEL intent is handled
 * at once in onStartCommand, because queued intents wait behind running work.
 */
package com.music.NishaBanoSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class
Audio552489_PlaylistManager
extends
IntentService {

	/**
	 * Only exposed through getPrefix; the action and extra constants spell out their full strings.
	 */
	private static final String PREFIX = "com.music.NishaBanoSongs.Audio552489.PlaylistManager.";
	private static final String PREFS_NAME = "com.music.NishaBanoSongs.Audio552489.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.music.NishaBanoSongs.Audio552489.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.music.NishaBanoSongs.Audio552489.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.music.NishaBanoSongs.Audio552489.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.music.NishaBanoSongs.Audio552489.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			"com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			"com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR =
			"com.music.NishaBanoSongs.Audio552489.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the action strings, so senders must use these exact
	 * constants.
	 */
	private static final String EXTRA_FILENAME = "com.music.NishaBanoSongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.music.NishaBanoSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.music.NishaBanoSongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.music.NishaBanoSongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.music.NishaBanoSongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.music.NishaBanoSongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.music.NishaBanoSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.music.NishaBanoSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.music.NishaBanoSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms is 24 hours, the default maximum age used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long PLAYLIST_CACHE_EXPIRATION_MILLISECS = 86400000L;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private static Playlist loadedPlaylist;


	public
	Audio552489_PlaylistManager() {

		super("Audio552489_PlaylistManager");
	}


	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent
	createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio552489_PlaylistManager.class);

		intent.putExtra(
				EXTRA_FILENAME,
				filename);
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0l);

		return intent;
	}


	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. It sets
	 * STALE, NOT_FOUND or ERROR_LOADING itself, but leaves the status untouched for cancelled or
	 * failed files. On success it sets FRESH and hands the playlist to AudioService before
	 * returning.
	 */
	private Playlist
	loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent loading doesn't count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() &&
                        playlistFile.state != Playlist.PlaylistFile.SaveState.FAILED) {
                    long age = now - playlistFile.timestamp;
                    // Example: with the 24-hour default, a file written 25 hours ago has an age of
                    // 90,000,000, which is above the limit, so it is STALE. A negative age (a
                    // timestamp in the future) is stale too, unless the max age is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus
	readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			status =
					PlaylistStatus.valueOf(
							pref.getString(
									PREF_STATUS,
									PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	static Playlist
	getLoadedPlaylist() {

		return loadedPlaylist;
	}


	static void
	setLoadedPlaylist(Playlist playlist) {

		loadedPlaylist = playlist;
	}


	/**
	 * Reads the persisted status on each call rather than a service field, so it works when no
	 * service instance is running.
	 */
	static boolean
	isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return
				status == PlaylistStatus.LOADING
						|| status == PlaylistStatus.EXPANDING;
	}


	static boolean
	isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean
	isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return
				status == PlaylistStatus.SAVING
						|| status == PlaylistStatus.EXPANDING;
	}


	/**
	 * On success it sets SAVED and broadcasts the filename. A null playlist, a null or empty
	 * filename, or any IOException from writing, flushing or closing ends in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void
	savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		try {
			playlistFile.state = Playlist.PlaylistFile.SaveState.SAVING;
			DataOutputStream outStream = null;
			try {
				// openFileOutput in MODE_PRIVATE replaces any existing file of that name in
				// app-private storage.
				outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				playlistFile.write(outStream);
				// playlistFile.state will not equal SaveState.LOADING or .SAVING or .CANCELLED
				playlistFile.state = Playlist.PlaylistFile.SaveState.SAVED;
			} catch (IOException e) {
				playlistFile.state = Playlist.PlaylistFile.SaveState.FAILED;
				throw e;
			} finally {
				// The nested finally makes close run even if flush throws; an IOException from
				// either reaches the outer catch.
				if (outStream != null) {
					try {
						try {
							outStream.flush();
						} finally {
							outStream.close();
						}
					} catch (IOException e) {
						throw e;
					}
				}
			}
			// Reached only when the write, flush and close all succeed.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void
	setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}


	public static String
	getPrefix() {

		return PREFIX;
	}


	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void
	broadcastError(
			String filename,
			String playlistId) {

		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void
	onCreate() {

		super.onCreate();

		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void
	onDestroy() {

		// Mark an unfinished load or save as cancelled and stop a running expansion
		if (status != PlaylistStatus.SAVING && playlistFile != null)
			if (playlistFile.state == Playlist.PlaylistFile.SaveState.LOADING
					|| playlistFile.state == Playlist.PlaylistFile.SaveState.SAVING)
				playlistFile.state = Playlist.PlaylistFile.SaveState.CANCELLED;
		// Stops an expander that is still pending or running so the worker's expand can end early.
		if (playlistExpander != null
				&& (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
						|| playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}


	@Override
	protected void
	onHandleIntent(Intent intent) {

		// IntentService may deliver a null intent, which is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAgeMillisecs;
				Playlist result;

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_CACHE_EXPIRATION_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				result = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation wins over a successful result, although loadPlaylist has already
				// passed that result to AudioService.
				if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result == null) {
					// PlaylistStatus set outside
					Intent bintent = new Intent();
					bintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
					// file reported FAILED.
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				} else {
					if (result != null) {
						Intent bintent = new Intent();
						bintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getLoadedPlaylist see the new one.
						loadedPlaylist = result;
						bintent.putExtra(EXTRA_FILENAME, filename);
						bintent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(bintent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				Resources r;

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier LOAD or setLoadedPlaylist call.
				playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here for the error broadcasts below.
				String playlistId = playlist.id;

				// Each resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so senders must supply all four.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename still passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding =
						!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if ((r = getResources()) != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						String files[] = r.getStringArray(filesResId);
						String titles[] = r.getStringArray(titlesResId);
						String descriptions[] = r.getStringArray(descriptionsResId);
						String trackTypes[] = r.getStringArray(trackTypesResId);
						playlistExpander.author = playlist.author;
						playlistExpander.genre = playlist.genre;
						playlistExpander.language = playlist.language;
						playlistExpander.artwork = playlist.artwork;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				// Cancellation is checked before the result, so a cancelled expander reports
				// CANCELLED_EXPANDING even if it built a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent bintent = new Intent();
						bintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a following SAVE
						// writes the expanded version.
						loadedPlaylist = expandedPlaylist;
						bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bintent);
					}
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename;
				Playlist playlist;

				setStatus(PlaylistStatus.SAVING);
				playlist = loadedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches work already
	 * running. The intent is still passed to super and later ignored by onHandleIntent. cancelled
	 * stays true for the rest of this instance's life.
	 */
	@Override
	public int
	onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.SaveState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
