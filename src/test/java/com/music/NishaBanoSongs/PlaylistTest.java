/*
 * Exercises the playlist manager service and the Playlist model under Robolectric. Some tests
 * start a screen through Host and check what the manager does around it: load, expand, then save.
 * Others build the manager as an intent service, hand it one request intent and read the outcome
 * back with readStatus. The record receiver collects the manager's local broadcasts into events,
 * which are compared as ordered lists. The file FILE in private storage carries state between
 * steps: write creates it, ageFile shifts its stored timestamp and restart reopens the screen over
 * it.
 */
package com.music.NishaBanoSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The track list: the manager's load, expand, save and cancel from the app's start, the
 * direct path, and the rules the list rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The name the manager loads and saves under, resolved by getFileStreamPath and openFileOutput
	 * in the app's private file storage.
	 */
	private static final String FILE = "Audio552489_playlist.json";
	/**
	 * Asset folder of the tracks; lists built by list and lists loaded back from the file are
	 * expected to carry it as folder.
	 */
	private static final String FOLDER = "Audio552489/playlist_994859_762574_552489";
	/**
	 * Prefix of the manager's extra keys, completed with FILENAME, STATUS or MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA = "com.music.NishaBanoSongs.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The manager's broadcasts, as "NAME" or "NAME STATUS". */
	private final List<String> events = new ArrayList<>();

	/** As in a new process: screens of earlier tests keep their receivers in the static broadcast manager. */
	@Before
	public void newProcess() {
		Host.newProcess();
	}

	@Test
	public void managerExpandsSavesThenLoadsUntilStale() throws Exception {
		// Registered before start so the first load's broadcast is caught too.
		record();
		Host host = new Host();
		host.start();
		// With no file the load reports NOT_FOUND; the expansion and the save follow in that
		// order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(shipped(), titles(host));
		// The save leaves FILE in private storage, which both restarts read back.
		assertTrue(app.getFileStreamPath(FILE).exists());

		// Within 24 hours the saved file is the list.
		restart(host, 23);
		assertTrue(events.contains("PLAYLIST_LOADED"));
		assertFalse(events.contains("PLAYLIST_EXPANDED"));
		// loaded is true for a list read from the file and false after a fresh expansion.
		assertTrue(shown(host).loaded);
		assertEquals(shipped(), titles(host));

		// Older than that it is expanded again.
		restart(host, 25);
		// ageFile subtracts from whatever timestamp the file holds, so 25 hours only adds to any
		// age it had; either way it passes the 24-hour limit and the load reports STALE.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertFalse(shown(host).loaded);
		assertEquals(shipped(), titles(host));
	}

	@Test
	public void screenListsTheSavedFile() throws Exception {
		// A fresh three-track file titled One, Two, Three, so the start loads it instead of
		// expanding the shipped titles.
		write(list(Playlist.RepeatMode.OFF));
		Host host = new Host();
		host.start();
		assertEquals(Arrays.asList("One", "Two", "Three"), titles(host));

		// Turned while a reload is under way, the screen lists what the manager holds.
		ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(Audio552489_PlaylistManager.class).create().get(),
				"setStatus", ReflectionHelpers.ClassParameter.from(PlaylistStatus.class, PlaylistStatus.LOADING));
		// The recreate runs with LOADING set; the expected titles are still those of the file, not
		// the shipped ones.
		host.controller.recreate();
		assertEquals(Arrays.asList("One", "Two", "Three"), titles(host));
	}

	@Test
	public void expandedListReachesAWaitingPlayer() {
		// Nothing is started yet, so the audio service has no list when the play request arrives.
		Host host = new Host();
		// A download-and-play request reaches the player before it has any list.
		host.audioService.onStartCommand(new Intent("com.music.NishaBanoSongs.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.music.NishaBanoSongs.extra.TRACK_INDEX", 1)
				.putExtra("com.music.NishaBanoSongs.extra.PLAYLIST_ID", FOLDER)
				.putExtra("com.music.NishaBanoSongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
						Audio552489_PlaylistManager.createLoadIntent(app, FILE), 0)), 0, 1);
		// There is no saved file, so the list comes from the screen's expansion.
		host.start();
		// TRACK_INDEX 1 of the pending request picks the second shipped title once the expansion
		// arrives.
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		assertEquals(shipped().get(1), host.audioService.getCurrentItem().title);
	}

	@Test
	public void cancelStopsLoad() throws Exception {
		write(list(Playlist.RepeatMode.OFF));
		// Clears the manager's static list so the final assertNull checks this load, not a list
		// left by an earlier test.
		Audio552489_PlaylistManager.setLoadedPlaylist(null);
		record();
		IntentServiceController<Audio552489_PlaylistManager> manager =
				Robolectric.buildIntentService(Audio552489_PlaylistManager.class, request("LOAD", FILE)).create();
		// CANCEL goes through onStartCommand before LOAD is handled, so the load meets the
		// cancellation when it runs.
		manager.get().onStartCommand(request("CANCEL", null), 0, 1);
		manager.handleIntent().destroy();
		Host.idle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio552489_PlaylistManager.readStatus(app));
		// A single ERROR carrying the cancel status, with no PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		assertEquals(Collections.singletonList("ERROR CANCELLED_LOADING"), events);
		assertNull(Audio552489_PlaylistManager.getLoadedPlaylist());
	}

	@Test
	public void directPathListsTracks() {
		// With the manager component disabled the screen cannot reach the service and lists tracks
		// by the direct path.
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, Audio552489_PlaylistManager.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		record();
		Host host = new Host();
		host.start();
		assertEquals(shipped(), titles(host));
		assertEquals(Playlist.PlaylistExpander.ExpandState.RESOURCES, shown(host).source);
		assertEquals(FOLDER, shown(host).folder);
		// The direct path sends no manager broadcast and writes no file.
		assertTrue(events.isEmpty());
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void ageCheck() throws Exception {
		write(list(Playlist.RepeatMode.OFF));
		// The freshly written timestamp moves 25 hours into the past.
		ageFile(25);
		// With no max age given the manager keeps 24 hours; 0 takes any age.
		assertEquals(PlaylistStatus.STALE, handle(request("LOAD", FILE)));
		assertEquals(PlaylistStatus.FRESH, handle(request("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
		// A time in the future counts as stale.
		ageFile(-27);
		// 86400000 ms is 24 hours; a timestamp 2 hours in the future is STALE even under that
		// limit.
		assertEquals(PlaylistStatus.STALE, handle(request("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
	}

	@Test
	public void nextAndPreviousAtBothEnds() {
		Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
		Playlist.AdvanceReason completed = Playlist.AdvanceReason.COMPLETED;
		// One row per RepeatMode in ordinal order, each of five steps: next from -1 (no current
		// track), a completed next from 1, a manual and a completed next from the last index 2,
		// and previous from 0.
		String[] expected = {
				"true@0 true@2 false@2 false@2 false@0",
				"true@0 true@1 false@2 true@2 false@0",
				"true@0 true@2 true@0 true@0 true@2"};
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			Playlist p = list(mode);
			// Read by row: the first stops at both ends; the second keeps a completed track on its
			// own index (1 stays 1, 2 stays 2) while a manual next at the end still stops; the
			// third wraps, 2 to 0 forward and 0 to 2 back.
			assertEquals(mode.name(), expected[mode.ordinal()], step(p, -1, manual) + " " + step(p, 1, completed)
					+ " " + step(p, 2, manual) + " " + step(p, 2, completed) + " " + step(p, 0, null));
		}
		// Shuffled, the ends are those of the shuffle order.
		Playlist p = list(Playlist.RepeatMode.OFF);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Order 2, 0, 1: next from -1 goes to 2, next from 2 goes to 0, next from 1 is the end,
		// previous from 2 is the start, and previous from 0 goes to 2.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		assertEquals("true@2 true@0 false@1 false@2 true@2", step(p, -1, manual) + " " + step(p, 2, manual)
				+ " " + step(p, 1, manual) + " " + step(p, 2, null) + " " + step(p, 0, null));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS the order's ends wrap: next from 1 goes to 2 and previous from 2 goes to
		// 1.
		assertEquals("true@2 true@1", step(p, 1, manual) + " " + step(p, 2, null));
		// An order that no longer fits the items is made anew, holding every track once.
		p.shuffleOrder = new ArrayList<>(Collections.singletonList(0));
		// A one-entry order for three items is rebuilt on this call.
		p.next(manual);
		assertEquals(3, p.shuffleOrder.size());
		assertTrue(p.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
	}

	@Test
	public void fileRoundTrip() throws Exception {
		Playlist saved = list(Playlist.RepeatMode.ALL_TRACKS);
		saved.name = "Mix";
		// The screen class's name, stored and restored as a string.
		saved.className = Audio552489.class.getName();
		saved.source = Playlist.PlaylistExpander.ExpandState.DONE;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
		saved.currentIndex = 1;
		saved.playerState = AudioService.PlaybackState.Playing; // not saved
		saved.items.get(0).album = "Album";
		saved.items.get(0).year = "1999";
		// write returns the PlaylistFile, whose timestamp must match the one the load reads back.
		long written = write(saved).timestamp;

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		Playlist loaded = new Playlist(file, app);
		assertEquals(written, file.timestamp);
		// All fields compared as one list so a mismatch shows every value; source and modes by
		// name, currentIndex as a string.
		assertEquals(Arrays.asList(saved.id, FOLDER, "Mix", saved.className, "DONE", "SHUFFLE", "ALL_TRACKS", "1"),
				Arrays.asList(loaded.id, loaded.folder, loaded.name, loaded.className, loaded.source.name(),
						loaded.shuffleMode.name(), loaded.repeatMode.name(), String.valueOf(loaded.currentIndex)));
		// Compared with AudioItem equality, which covers the album and year set on item 0.
		assertEquals(saved.items, loaded.items);
		// The third item was built with type "live_stream" and its type must survive the file.
		assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.items.get(2).trackType);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertTrue(loaded.loaded);
		assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);
	}

	@Test
	public void errorStatuses() throws Exception {
		// Starts with no loaded list; 219 sets one, so the last SAVE has a list and differs from
		// the previous SAVE by its missing filename.
		Audio552489_PlaylistManager.setLoadedPlaylist(null);
		record();
		// No file has been written yet.
		assertEquals(PlaylistStatus.NOT_FOUND, handle(request("LOAD", FILE)));
		// No FILENAME extra at all.
		assertEquals(PlaylistStatus.ERROR_LOADING, handle(request("LOAD", null)));
		// The file now exists but does not parse as a playlist.
		Files.write(app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes("UTF-8"));
		assertEquals(PlaylistStatus.ERROR_LOADING, handle(request("LOAD", FILE)));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(request("EXPAND", FILE)));
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(request("SAVE", FILE)));
		Audio552489_PlaylistManager.setLoadedPlaylist(list(Playlist.RepeatMode.OFF));
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(request("SAVE", null)));
		// One event per request: a missing file sends PLAYLIST_NOT_LOADED, a missing filename
		// sends ERROR, an unparsable file sends PLAYLIST_NOT_LOADED with ERROR_LOADING, and the
		// expand and both saves send ERROR.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING",
				"ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), events);
	}

	/** Records the manager's broadcasts in events. */
	private void record() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			// Each action is the manager's prefix, then "broadcast.", then the name.
			filter.addAction(Audio552489_PlaylistManager.getPrefix() + "broadcast." + name);
		}
		// A filter matches only when it holds every category of the intent, so broadcasts carrying
		// CATEGORY_DEFAULT would be missed without it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				String action = intent.getAction();
				// Keeps the text after the last dot: the ERROR action with STATUS
				// CANCELLED_LOADING becomes "ERROR CANCELLED_LOADING".
				events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	/** Closes the screen, sets the saved file's time back and opens the screen again. */
	private void restart(Host host, int hours) throws Exception {
		host.controller.pause().stop().destroy();
		host.run();
		ageFile(hours);
		// Cleared so the checks see only the reopened screen's broadcasts.
		events.clear();
		host.start();
	}

	private void ageFile(int hours) throws Exception {
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// 3600000 ms per hour, multiplied as long; 25 hours moves the stamp back 90000000 ms and a
		// negative count moves it forward.
		json.put("timestamp", json.getLong("timestamp") - hours * 3600000L);
		// Rewrites the whole file; every field other than the timestamp keeps its value.
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
	}

	private Playlist.PlaylistFile write(Playlist playlist) throws Exception {
		Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
		// MODE_PRIVATE replaces any earlier content of the file.
		DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE));
		file.write(out);
		out.close();
		return file;
	}

	private PlaylistStatus handle(Intent intent) {
		// A new service handles this one intent start to finish, then is destroyed.
		Robolectric.buildIntentService(Audio552489_PlaylistManager.class, intent).create().handleIntent().destroy();
		Host.idle();
		// Read after the idle, once the request has run, so the value is this request's outcome.
		return Audio552489_PlaylistManager.readStatus(app);
	}

	private Intent request(String action, String filename) {
		Intent intent = new Intent(Audio552489_PlaylistManager.getPrefix() + "action." + action, null, app,
				Audio552489_PlaylistManager.class);
		// A null filename leaves the extra out altogether, for the missing-filename cases.
		return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
	}

	/** Three tracks of the shipped folder, other than the shipped ones. */
	private static Playlist list(Playlist.RepeatMode mode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, "Mine");
		expander.repeatMode = mode;
		// Item i takes index i of each array: track_3.wav as an asset, a URL and a live stream,
		// titled One, Two and Three; the third array is null.
		return expander.expand(new String[]{"track_3.wav", "http://localhost/b.mp3", "http://localhost/live"},
				new String[]{"One", "Two", "Three"}, null, new String[]{"asset", "url", "live_stream"}).build();
	}

	/** Moves forward (or back, for no reason) from a track; gives "moved@index". */
	private static String step(Playlist p, int from, Playlist.AdvanceReason reason) {
		p.setCurrentIndex(from);
		boolean moved = reason != null ? p.next(reason) : p.previous();
		// Gives, for example, "false@2" for a manual next from the last index that does not wrap.
		return moved + "@" + p.getCurrentIndex();
	}

	private List<String> shipped() {
		// The string-array resource the expanded list must match, title for title.
		return Arrays.asList(app.getResources().getStringArray(R.array.Audio552489_track_titles));
	}

	private static Playlist shown(Host host) {
		// The list the screen's adapter shows.
		return ((PlaylistAdapter) ((RecyclerView) host.controller.get().findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private static List<String> titles(Host host) {
		List<String> titles = new ArrayList<>();
		// Titles are read from the rendered rows, so each one checks the view as well as the list.
		for (int i = 0; i < shown(host).size(); i++) {
			titles.add(((TextView) host.row(i).findViewById(R.id.list_item_title)).getText().toString());
		}
		return titles;
	}
}
