package com.music.NishaBanoSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info: the context menu's lookup for an asset and for a live stream whose SHOUTcast
 * status page a local server serves, its failures, and cancelling it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private static final String NL = System.getProperty("line.separator");

	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	// What the server answers; a null page drops the connection.
	private volatile String page;
	private volatile int code = 200;
	private volatile String seen;

	@Before
	public void serve() throws IOException {
		Host.newProcess();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				seen = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
				if (page == null) {
					throw new IOException("dropped");
				}
				byte[] body = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(code, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
		DataSource.reset();
	}

	@Test
	public void assetTrackShowsProgressThenItsInfo() throws Exception {
		// Every asset file read here carries this artist tag.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor descriptor, long offset) {
				return "asset";
			}
		});
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		Host host = new Host();
		Audio552489 screen = host.start();

		host.choose(0, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.run();
		Dialog info = shownInfo(screen);
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("Placeholder track 1", text(info, R.id.description_text));
		assertEquals("Some Artist", text(info, R.id.artist_text));
		assertEquals("", text(info, R.id.shoutcast_text));
	}

	@Test
	public void liveStreamShowsItsStatusLinesAndSong() throws Exception {
		page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
		Host host = new Host();
		Audio552489 screen = startWithStream(host);

		host.choose(0, 6);
		host.run();
		Dialog info = shownInfo(screen);
		assertEquals("Live" + NL + NL + "Artist - Song", text(info, R.id.title_text));
		assertEquals("Stream is online" + NL + "Listeners: 12 now, 9 unique" + NL + "Peak listeners: 40" + NL
				+ "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("A live stream", text(info, R.id.description_text));
		assertEquals(1, requests.get());
	}

	@Test
	public void failedPagesAreReportedAndOnlyABadOneIsRemembered() throws Exception {
		Host host = new Host();
		Audio552489 screen = startWithStream(host);
		String unable = screen.getString(R.string.unable_to_get_track_info);

		// A dropped connection is reported, and the next request fetches the page again.
		page = null;
		for (int i = 1; i <= 2; i++) {
			int asked = requests.get();
			host.choose(0, 6);
			host.run();
			assertTrue(requests.get() > asked);
			assertEquals(i, ShadowToast.shownToastCount());
			assertEquals(unable, ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen).getDialogById(3));
			assertNull(shadowOf(screen).getDialogById(2));
		}

		// A page that is not a status line is reported, and the stream is not asked again.
		page = "not a status page";
		host.choose(0, 6);
		host.run();
		assertEquals(3, ShadowToast.shownToastCount());
		int asked = requests.get();
		host.choose(0, 6);
		host.run();
		assertEquals(asked, requests.get());
		assertEquals(3, ShadowToast.shownToastCount());
		Dialog info = shownInfo(screen);
		assertEquals("Live", text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
		assertEquals("A live stream", text(info, R.id.description_text));
	}

	@Test
	public void cancellingTheProgressAbandonsTheLookup() throws Exception {
		Host host = new Host();
		Audio552489 screen = host.start();
		// The lookup waits here, as on a busy worker, until the user has cancelled.
		final List<Runnable> waiting = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				waiting.add(command);
			}
		});

		host.choose(0, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.run();
		assertEquals(1, waiting.size());
		waiting.get(0).run();
		host.run();
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void statusPageIsParsed() {
		// Tags are dropped, entities decoded, and the song title keeps its commas.
		page = "<html><body> 12,1,40,100,9,128,Artist &amp; Co - Song, Part 2 </body></html>\n";
		DownloadResult result = (DownloadResult) lookup(stream());
		assertEquals("/7.html Mozilla/5.0", seen);
		assertEquals("Artist & Co - Song, Part 2", result.getSongTitle());
		assertEquals("12 1 40 100 9 128", result.currentListeners + " " + result.status + " " + result.peakListeners
				+ " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate);
	}

	@Test
	public void statusPageFailuresGiveTheirCause() {
		page = "12,1,40";
		assertEquals(MetadataTask.BAD_PAGE, lookup(stream()));
		page = "12,1,40,100,x,128,Song";
		assertEquals(MetadataTask.BAD_PAGE, lookup(stream()));
		// Longer than a status page can be: a server sending its stream instead.
		StringBuilder longPage = new StringBuilder("12,1,40,100,9,128,");
		for (int i = 0; i < 5000; i++) {
			longPage.append('a');
		}
		page = longPage.toString();
		assertEquals(MetadataTask.BAD_PAGE, lookup(stream()));
		page = "12,1,40,100,9,128,Song";
		code = 404;
		assertEquals(MetadataTask.NO_PAGE, lookup(stream()));
		int asked = requests.get();
		assertEquals(MetadataTask.NO_PAGE, lookup("ftp://127.0.0.1/live"));
		assertEquals(asked, requests.get());
		page = null;
		assertEquals(MetadataTask.NOT_REACHED, lookup(stream()));
	}

	private String stream() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream";
	}

	/**
	 * Writes a saved list holding one live stream at the local server, as the playlist manager
	 * saves it, and starts the app on it.
	 */
	private Audio552489 startWithStream(Host host) throws IOException {
		Playlist playlist = new Playlist();
		playlist.id = "stream";
		playlist.folder = "Audio552489/playlist_994859_762574_552489";
		playlist.items.add(new AudioItem(stream(), "Live", "A live stream", AudioItem.TrackType.LIVE_STREAM));
		DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio552489_playlist.json", Context.MODE_PRIVATE));
		try {
			new Playlist.PlaylistFile(playlist).write(out);
		} finally {
			out.close();
		}
		return host.start();
	}

	/**
	 * Opens the row's context menu as a long press does and picks Track info.
	 */

	/**
	 * Runs one status request and returns what its callback heard: the result, or the cause of
	 * the failure, which must also be reported once and name the stream.
	 */
	private Object lookup(final String url) {
		final Object[] heard = new Object[1];
		final int[] reports = new int[1];
		MetadataTask request = new MetadataTask(new MetadataTask.RequestCallback() {
			@Override
			public void onDownloaded(DownloadResult result) {
				heard[0] = result;
			}

			@Override
			public void onFailed(String html, int cause) {
				assertEquals(url, html);
				heard[0] = cause;
			}
		}, new Runnable() {
			@Override
			public void run() {
				reports[0]++;
			}
		});
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		new ShoutcastInfoTask(request).execute(url);
		Host.idle();
		assertEquals(heard[0] instanceof Integer ? 1 : 0, reports[0]);
		return heard[0];
	}

	/**
	 * The text of a view in the dialog, or "" when it is hidden.
	 */
	/**
	 * The track info dialog (id 2), showing, with the progress dialog (id 3) removed. Robolectric's
	 * removeDialog only forgets the dialog; it does not dismiss it.
	 */
	private static Dialog shownInfo(Audio552489 screen) {
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertSame(shadowOf(screen).getDialogById(2), info);
		assertTrue(info.isShowing());
		return info;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
