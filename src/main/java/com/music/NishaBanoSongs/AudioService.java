package com.music.NishaBanoSongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its playlist with a MediaPlayer and reports the player's state, position,
 * now-playing text and errors by local broadcast. Clients in the same process bind to it for the
 * state and position calls, and start it with the play, pause, stop, previous and next actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.music.NishaBanoSongs.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.music.NishaBanoSongs.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.music.NishaBanoSongs.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.music.NishaBanoSongs.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.music.NishaBanoSongs.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.music.NishaBanoSongs.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.music.NishaBanoSongs.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.music.NishaBanoSongs.extra.PLAYLIST_LOAD_INTENT";

	private static final String BROADCAST_STATE_CHANGED = "com.music.NishaBanoSongs.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.music.NishaBanoSongs.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.music.NishaBanoSongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.music.NishaBanoSongs.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.music.NishaBanoSongs.broadcast.ERROR";

	private static final String EXTRA_STATE = "com.music.NishaBanoSongs.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.music.NishaBanoSongs.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.music.NishaBanoSongs.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.music.NishaBanoSongs.extra.ERROR_MESSAGE";

	/**
	 * The shared cache map, which holds the downloaded tracks.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The running service, for the playlist manager's static calls. Set and cleared on the main
	 * thread, read by the manager's worker thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Where the next prepared track starts, in milliseconds. It applies to one track only.
	 */
	public int startPosition;
	/**
	 * When true, a track stopped and then played again starts where it was stopped instead of at
	 * startPosition.
	 */
	private boolean autoResume;
	private AudioItem resumeItem;
	private int resumePosition;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True when the current track plays from its uri rather than from an asset or a download.
	 */
	private boolean streaming;

	/**
	 * A play request that waits for its playlist to be loaded: the playlist id and track index.
	 */
	private String pendingPlaylistId;
	private int pendingTrack;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Sends the position twice a second while playing; setState starts and stops it.
	 */
	private final ProgressTicker positionTicker = new ProgressTicker(new Runnable() {
		@Override
		public void run() {
			if (hasTrack()) {
				Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
				broadcastManager.sendBroadcast(intent);
			}
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		positionTicker.running = false;
		positionTicker.handler.removeCallbacks(positionTicker.runnable);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlayIntent(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				startTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called on the manager's worker thread when it has loaded a playlist.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		adoptPendingPlaylist(playlist);
	}

	/**
	 * Called on the manager's worker thread when it has expanded a playlist.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		adoptPendingPlaylist(playlist);
	}

	/**
	 * On the main thread, a service waiting for this playlist (by id) takes it and plays the
	 * waiting track. Any other playlist is left to the screen.
	 */
	private static void adoptPendingPlaylist(final Playlist playlist) {
		if (playlist == null || instance == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingTrack);
				}
			}
		});
	}

	/**
	 * A play request naming a playlist that the service does not hold (the download-and-play
	 * request) fires its load intent and waits for the manager to bring that playlist.
	 */
	private void handlePlayIntent(Intent intent) {
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// A newer request replaces one that is still waiting.
		pendingPlaylistId = null;
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrack = trackIndex;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
			return;
		}
		play(trackIndex);
	}

	/**
	 * Plays the track at this index of the playlist, or the first one in play order for an
	 * invalid index. The current track resumes when paused and goes on when playing or preparing.
	 */
	private void play(int trackIndex) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(Playlist.noPosition());
			if (!playlist.next(Playlist.AdvanceReason.MANUAL)) {
				return;
			}
			trackIndex = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (player != null && AudioItem.isSameTrack(item, currentItem)) {
			playlist.setCurrentIndex(trackIndex);
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(trackIndex);
	}

	/**
	 * Makes the track at this index current and prepares a new player for it; onPrepared starts
	 * it.
	 */
	private void startTrack(int trackIndex) {
		releasePlayer();
		playlist.setCurrentIndex(trackIndex);
		currentItem = playlist.getItem(trackIndex);
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(textIntent);
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		try {
			setDataSource(player, currentItem);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			fail();
		}
	}

	/**
	 * An asset plays from the playlist's folder, a downloaded track from its cache file, and any
	 * other track from its uri.
	 */
	private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
			try {
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				fd.close();
			}
			return;
		}
		AudioCacheMap cacheMap = AudioCacheService.findMap(CACHE_FILENAME);
		if (cacheMap != null && cacheMap.isInCache(item.uri)) {
			String cachePath = cacheMap.getCachePath(item.uri);
			// A download whose file is gone plays from its uri again.
			if (cachePath != null && new File(cachePath).exists()) {
				mediaPlayer.setDataSource(cachePath);
				return;
			}
		}
		mediaPlayer.setDataSource(item.uri);
		streaming = true;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		int position = startPosition;
		if (autoResume && AudioItem.isSameTrack(currentItem, resumeItem)) {
			position = resumePosition;
		}
		startPosition = 0;
		if (position > 0) {
			mediaPlayer.seekTo(position);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The next track follows as the playlist's repeat and shuffle modes say; at the end of the
	 * list the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Handled, so no completion follows.
		return true;
	}

	/**
	 * Stops and reports that the current track cannot be played. Stopped goes out first, because
	 * the screen blanks its title on Stopped and shows the error over it.
	 */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, getNowPlayingText()));
		broadcastManager.sendBroadcast(intent);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Releases the player. The current item stays, so the screen can still find its row.
	 */
	private void stop() {
		if (autoResume && hasTrack()) {
			resumeItem = currentItem;
			resumePosition = player.getCurrentPosition();
		}
		releasePlayer();
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Records the state on the service and its playlist, runs the position ticks only while
	 * playing, and broadcasts the state's name.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		positionTicker.handler.removeCallbacks(positionTicker.runnable);
		positionTicker.running = newState == PlaybackState.Playing;
		if (positionTicker.running) {
			positionTicker.handler.post(positionTicker.runnable);
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Only the list changes; the current track plays on.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	/**
	 * True when a prepared track is playing or paused.
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * In milliseconds; -1 when there is no prepared track.
	 */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 when there is no prepared track.
	 */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, or its file name when it has none; no_track without a track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		if (currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		return AudioItem.getFileName(currentItem.uri);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
