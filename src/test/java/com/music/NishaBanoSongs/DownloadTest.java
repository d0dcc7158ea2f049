/*
 * Runs a loopback HTTP server whose four paths each behave in a fixed way, and saves a playlist of
 * their URLs for the screen to load. The tests then drive the screen through Host's context-menu
 * choices and check the cache service, the files on disk, notifications, broadcasts and a request
 * counter. setUp clears the process statics before it builds the server and the playlist file, and
 * each test calls start() before it chooses anything. The server handler, the receivers and the
 * tests share the counter, the two latches and the heard list. tearDown releases the latch before
 * it stops the server.
 */
package com.music.NishaBanoSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads from the app's start, on a list of URL tracks served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/** Rows: a track, one sent in two halves, a server error, an HTML page. */
	private static final String[] TRACKS = {"song.mp3", "slow.mp3", "broken.mp3", "page.mp3"};
	/**
	 * Sent as the Content-Length and also written as the body; slow.mp3 writes two halves of 20000
	 * bytes, which add up to the same 40000. The file length and the final progress are checked
	 * against it.
	 */
	private static final int SIZE = 40000;

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Counts every request the handler sees, error responses included, so a test can show that no
	 * second fetch happened.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Counted down by the handler thread once slow.mp3's first half is flushed; the test waits on
	 * it before it sends the cancel.
	 */
	private final CountDownLatch halfSent = new CountDownLatch(1);
	/**
	 * Holds slow.mp3's second half back until the test or tearDown releases it.
	 */
	private final CountDownLatch resume = new CountDownLatch(1);
	/**
	 * Filled by the broadcast receivers and by cacheMapRules' listeners; tests compare its order
	 * and size.
	 */
	private final List<String> heard = new ArrayList<>();
	private HttpServer server;
	private Host host;

	@Before
	public void setUp() throws IOException {
		// Done first, so the screen started later loads this test's playlist file and not state
		// kept from an earlier test.
		Host.newProcess();
		// Port 0 lets the system pick a free port; url() reads it back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Incremented before any response is chosen, so the 500 and the HTML page are
				// counted too.
				requests.incrementAndGet();
				String path = exchange.getRequestURI().getPath();
				boolean page = path.endsWith("page.mp3");
				// Only page.mp3 is labelled text/html, which the downloader reports as "Not an
				// audio file (text/html)".
				exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
				try {
					// broken.mp3 gets status 500 but still declares and sends a full body, so the
					// error must come from the status alone.
					exchange.sendResponseHeaders(path.endsWith("broken.mp3") ? 500 : 200, SIZE);
					if (path.endsWith("slow.mp3")) {
						// The rest only once the test has delivered its cancel.
						exchange.getResponseBody().write(new byte[SIZE / 2]);
						exchange.getResponseBody().flush();
						halfSent.countDown();
						// The wait has a 10-second bound, so the handler thread ends even if no
						// test releases it; the second half follows either way.
						resume.await(10, TimeUnit.SECONDS);
					}
					exchange.getResponseBody().write(new byte[path.endsWith("slow.mp3") ? SIZE / 2 : SIZE]);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that the await cleared.
					Thread.currentThread().interrupt();
				} finally {
					// Runs on every path, so the client always sees the response end.
					exchange.close();
				}
			}
		});
		server.start();
		// The list the app loads at its start, saved as the playlist manager saves it.
		Playlist playlist = new Playlist();
		playlist.id = "downloads";
		for (int i = 0; i < TRACKS.length; i++) {
			// Titles run "Track 0" to "Track 3"; later tests read "Track 0" back from the screen.
			playlist.items.add(new AudioItem(url(i), "Track " + i, null, AudioItem.TrackType.URL));
		}
		DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio552489_playlist.json", Context.MODE_PRIVATE));
		new Playlist.PlaylistFile(playlist).write(out);
		out.close();
	}

	@After
	public void tearDown() {
		// Lets a handler blocked on slow.mp3 finish before stop(0) closes the server.
		resume.countDown();
		server.stop(0);
		stopServices();
	}

	@Test
	public void downloadFetchesSavesAndSurvivesRestart() throws Exception {
		start();
		final Notification[] progress = new Notification[1];
		listen(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Read again on each PROGRESS broadcast, so after the run it holds the last
				// notification posted.
				progress[0] = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification);
			}
		}, FileDownloader.BROADCAST_PREFIX + "PROGRESS");
		host.choose(0, 12);
		host.run();

		String key = url(0);
		String path = host.cacheService.getCachePath(key);
		assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "song.mp3").getPath(), path);
		assertEquals(SIZE, new File(path).length());
		assertTrue(host.cacheService.isInCache(key));
		assertEquals(CacheItem.State.DOWNLOADED, host.cacheService.getCacheItem(key).state);
		// The last progress equals its maximum, and both equal the full 40000 bytes.
		assertEquals(SIZE, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(SIZE, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals("song.mp3", progress[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The map is checked on disk as well as in memory, since the restart below relies on the
		// saved file.
		assertTrue(AudioCacheLoader.readMap(app, "audio_cache.dat").isInCache(key));

		// A new process: the screen's cache service loads the saved map again.
		host.controller.pause().stop().destroy();
		// The services are stopped and the statics cleared before the new Host is built, so the
		// mark found at 232 can only come from the saved map.
		stopServices();
		Host.newProcess();
		host = new Host();
		host.start();
		assertTrue(host.cacheService.isInCache(key));
		assertEquals(path, host.cacheService.getCachePath(key));
		// One request across the first run and the restart shows that the new process did not
		// fetch again.
		assertEquals(1, requests.get());
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception {
		Audio552489 screen = start();
		host.choose(0, 11);
		host.run();
		assertTrue(host.cacheService.isInCache(url(0)));
		assertEquals(url(0), host.audioService.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		// Not streamed from the url: the player took the cached file.
		assertFalse(host.audioService.isStreaming());
		assertEquals("Track 0", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

		// Asked again once the file is cached, it plays with no second fetch.
		host.choose(0, 17);
		host.choose(0, 11);
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		// Both choices together added no request beyond the first download.
		assertEquals(1, requests.get());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		start();
		String key = url(1);
		host.choose(1, 12);
		// Takes the download intent that choose recorded, before anything else consumes it.
		Intent request = shadowOf(host.app).getNextStartedService();
		// As on a phone: the request runs on the service's own worker thread, and the cancel is
		// delivered to the same instance on the main thread while the transfer waits.
		IntentServiceController<FileDownloader> downloader =
				Robolectric.buildIntentService(FileDownloader.class, request).create();
		// onStartCommand hands the intent to the IntentService's worker thread, while the server's
		// latch holds the transfer at half.
		downloader.get().onStartCommand(request, 0, 1);
		assertTrue(halfSent.await(10, TimeUnit.SECONDS));
		// Delivers the status posted to the main looper, so the cache service reports DOWNLOADING.
		Host.idle();
		assertEquals(CacheItem.State.DOWNLOADING, host.cacheService.getCacheItem(key).state);
		host.choose(1, 13);
		// The cancel goes to the same service instance while its worker is still blocked on the
		// transfer.
		downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		resume.countDown();
		// Polls for at most 500 rounds of 20 ms, about 10 seconds, idling the looper each round so
		// status changes from the worker land.
		for (int i = 0; i < 500 && host.cacheService.getCacheItem(key).state == CacheItem.State.DOWNLOADING; i++) {
			Thread.sleep(20);
			Host.idle();
		}
		host.run();
		downloader.destroy();
		assertEquals(CacheItem.State.CANCELLED, host.cacheService.getCacheItem(key).state);
		// Both the final file and its ".part" file must be gone.
		assertNoFile(key);
	}

	@Test
	public void deleteAndListSyncDropFileAndMark() throws Exception {
		start();
		String key = url(0);
		host.choose(0, 12);
		host.run();
		File file = new File(host.cacheService.getCachePath(key));
		assertTrue(file.exists());
		host.choose(0, 19);
		host.run();
		assertFalse(file.exists());
		assertFalse(host.cacheService.isInCache(key));
		assertEquals(CacheItem.State.READY, host.cacheService.getCacheItem(key).state);

		// A file gone behind the app's back loses its mark when the screen binds again.
		host.choose(0, 12);
		host.run();
		assertTrue(host.cacheService.isInCache(key) && new File(host.cacheService.getCachePath(key)).delete());
		// Stopping and restarting the activity makes it bind again, and that is when the missing
		// file is noticed.
		host.controller.pause().stop().start().resume();
		host.run();
		assertFalse(host.cacheService.isInCache(key));
	}

	@Test
	public void withNoNetworkNothingIsFetched() throws Exception {
		start();
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// No active network at all for the first choice, then a disconnected Wi-Fi for the second;
		// neither may reach the server.
		network.setActiveNetworkInfo(null);
		host.choose(0, 12);
		host.run();
		network.setActiveNetworkInfo(wifi(NetworkInfo.State.DISCONNECTED));
		host.choose(0, 11);
		host.run();
		assertEquals(0, requests.get());
		// Nothing was stored for the key, not just left uncached.
		assertFalse(host.cacheService.isStored(url(0)));

		// Back online, a download still ends in a saved map.
		network.setActiveNetworkInfo(wifi(NetworkInfo.State.CONNECTED));
		host.choose(0, 12);
		host.run();
		assertTrue(AudioCacheLoader.readMap(app, "audio_cache.dat").isInCache(url(0)));

		// Deleting needs no network.
		network.setActiveNetworkInfo(null);
		File file = new File(host.cacheService.getCachePath(url(0)));
		host.choose(0, 19);
		host.run();
		assertFalse(file.exists() || host.cacheService.isInCache(url(0)));
	}

	@Test
	public void loadCacheCommandTakesUpTheNamedFile() throws Exception {
		start();
		AudioCacheMap other = new AudioCacheMap(null);
		other.setCached(url(1), true);
		AudioCacheSaver.writeMap(app, "other.dat", other);
		// Sent straight to the service, as the app itself never sends it; the extra names the file
		// written just above.
		host.cacheService.onStartCommand(new Intent("com.music.NishaBanoSongs.AudioCache.action.LOAD_CACHE")
				.putExtra("com.music.NishaBanoSongs.extra.FILENAME", "other.dat"), 0, 1);
		host.run();
		assertTrue(host.cacheService.isInCache(url(1)));
	}

	@Test
	public void serverErrorAndHtmlPageEndInErrorWithNoFile() throws Exception {
		start();
		listen("com.music.NishaBanoSongs.AudioCache.broadcast.ERROR");
		for (int row = 2; row <= 3; row++) {
			host.choose(row, 12);
			host.run();
			// Each row must end in ERROR with neither a file nor a part file left.
			assertEquals(CacheItem.State.ERROR, host.cacheService.getCacheItem(url(row)).state);
			assertNoFile(url(row));
		}
		assertEquals(2, heard.size());
		// The message itself is the assertion text, so a failure shows what was heard.
		assertTrue(heard.get(0), heard.get(0).startsWith("HTTP 500"));
		assertTrue(heard.get(1), heard.get(1).startsWith("Not an audio file (text/html)"));
	}

	@Test
	public void cacheMapRules() throws Exception {
		// Only the map is built here, with no Host and no screen.
		NetworkUtils.init(app);
		AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.RemovalListener() {
			@Override
			public void onRemoved(String key, String filePath, boolean success) {
				heard.add("removed " + key + " " + new File(filePath).getName() + " " + success);
			}
		});
		map.statusListener = new AudioCacheControl.StatusListener() {
			@Override
			public void onStatusChanged(String url, CacheItem.State status) {
				heard.add(url + " " + status);
			}
		};
		// Status changes reach the listener; the cached mark only when it changes.
		map.setStatus("A", CacheItem.State.QUEUED);
		map.setCached("A", true);
		map.setCached("A", true);
		map.setStatus("A", null);

		// Paths: in the music folder, named after the file, numbered when the name is taken.
		File dir = new File(map.getDirectory());
		assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), dir);
		// The query and fragment are dropped and the space becomes an underscore, so the name is
		// My_Song.mp3.
		String a = map.generateCachePath("http://host/x/My Song.mp3?id=1#t");
		assertEquals(new File(dir, "My_Song.mp3").getPath(), a);
		map.setCachePath("A", a);
		String b = map.generateCachePath("http://other/My Song.mp3");
		// My_Song.mp3 is already held by A's path, so the next free name gets -1.
		assertEquals(new File(dir, "My_Song-1.mp3").getPath(), b);
		assertTrue(new File(b).createNewFile() && new File(a).createNewFile());
		// With a held by A and b now on disk, both names count as taken, so the number moves on to
		// -2.
		assertEquals(new File(dir, "My_Song-2.mp3").getPath(), map.generateCachePath("http://third/My Song.mp3"));
		// A new path drops the old file and the mark.
		map.setCached("A", true);
		map.setCachePath("A", b);
		assertFalse(new File(a).exists() || map.isInCache("A"));
		map.setCached("A", true);

		// Merge: the other map's entries win, but one with no file keeps ours, and our file is
		// deleted when the other's entry points elsewhere.
		File d = new File(dir, "d.mp3");
		assertTrue(d.createNewFile());
		map.setCachePath("D", d.getPath());
		// Built with no removal listener, so its own events never reach heard.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("A", CacheItem.State.PLAYING);
		other.setCachePath("D", a);
		other.setStatus("B", CacheItem.State.QUEUED);
		map.merge(other);
		assertEquals(CacheItem.State.PLAYING, map.getState("A"));
		assertTrue(map.isInCache("A") && b.equals(map.getCachePath("A")) && a.equals(map.getCachePath("D")));
		assertEquals(CacheItem.State.QUEUED, map.getState("B"));
		assertFalse(d.exists());
		// The whole event sequence in order; the last removal comes from the merge, which deletes
		// d.mp3 because the other map points D at a.
		assertEquals("[A QUEUED, A QUEUED, A NONE, A NONE, removed A My_Song.mp3 true, A NONE, removed D d.mp3 true]",
				heard.toString());
	}

	@Test
	public void downloaderErrorPaths() throws Exception {
		// No screen or Host here; url(0) only needs the server's port.
		listen(FileDownloader.BROADCAST_PREFIX + "ERROR");
		File target = new File(app.getCacheDir(), "t.mp3");
		// No file to write to.
		fetch(url(0), null);
		// Nobody listens on the port: no part file stays.
		HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Stopping at once leaves a port on which nothing listens.
		closed.stop(0);
		fetch("http://127.0.0.1:" + closed.getAddress().getPort() + "/song.mp3", target.getPath());
		assertFalse(new File(target.getPath() + ".part").exists() || target.exists());
		// One broadcast for the null path and one for the refused connection; the counter shows
		// the server was never reached.
		assertEquals(2, heard.size());
		assertTrue(heard.get(0).startsWith("No file to download"));
		assertEquals(0, requests.get());
	}

	/**
	 * Sets the host field that stopServices and tearDown read.
	 */
	private Audio552489 start() {
		host = new Host();
		return host.start();
	}

	private void stopServices() {
		// Tests that never call start() leave host null.
		if (host != null) {
			host.cacheService.onDestroy();
			host.audioService.onDestroy();
		}
	}

	private static NetworkInfo wifi(NetworkInfo.State state) {
		// The detailed state is looked up by the plain state's name, so CONNECTED maps to
		// CONNECTED.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, state);
	}

	private String url(int row) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + TRACKS[row];
	}

	private void assertNoFile(String key) {
		String path = host.cacheService.getCachePath(key);
		assertFalse(host.cacheService.isInCache(key));
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
	}

	/**
	 * Records the error message that each broadcast of the action carries.
	 */
	private void listen(String action) {
		listen(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("com.music.NishaBanoSongs.extra.ERROR_MESSAGE");
				// Falls back to the FILE extra when a broadcast carries no error message.
				heard.add(message != null ? message : intent.getStringExtra("com.music.NishaBanoSongs.extra.FILE"));
			}
		}, action);
	}

	private void listen(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		// A filter must hold every category an intent carries, so intents sent with the default
		// category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private void fetch(String url, String path) {
		Intent request = new Intent(app, FileDownloader.class);
		request.putExtra(FileDownloader.EXTRA_FROM_URI, url);
		request.putExtra(FileDownloader.EXTRA_TO_PATH, path);
		// Runs the download on this thread until it ends; the idle that follows delivers the
		// broadcasts posted to the main looper.
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent().destroy();
		Host.idle();
	}

	/**
	 * Long-presses a row and picks the context menu entry of the group.
	 */
}
