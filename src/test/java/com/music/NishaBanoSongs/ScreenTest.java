package com.music.NishaBanoSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

/**
 * The screen: start, options menu, share, go to current track, refresh, and the aspect
 * ratio image view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Before
	public void newProcess() {
		Host.newProcess();
	}

	/**
	 * The title, the rows in the theme's secondary text color, and the controls in the toolbar
	 * theme's text color (white), the off indicators dimmed by the theme's disabled alpha (0.26).
	 */
	@Test
	public void startShowsTitleRowsAndThemedControls() {
		Host host = new Host();
		Audio552489 screen = host.start();
		TypedArray theme = screen.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int secondary = theme.getColor(0, 0);
		theme.recycle();

		assertEquals("Nisha Bano Songs", screen.getSupportActionBar().getTitle());
		for (int i = 0; i < 3; i++) {
			TextView row = (TextView) host.row(i).findViewById(R.id.list_item_title);
			assertEquals("Track " + (i + 1), row.getText().toString());
			assertEquals(secondary, row.getCurrentTextColor());
			assertFalse(row.isActivated());
		}
		assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
		PorterDuffColorFilter active = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		PorterDuffColorFilter inactive = new PorterDuffColorFilter(Color.argb(66, 255, 255, 255), PorterDuff.Mode.SRC_IN);
		for (int id : new int[] { R.id.play, R.id.prev, R.id.next }) {
			assertEquals(active, ((ImageView) screen.findViewById(id)).getColorFilter());
		}
		assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	/** The options menu holds its items and the two submenus. */
	@Test
	public void optionsMenuShowsItsItems() {
		Menu menu = menuOf(new Host().start());
		String[] titles = { "Share", "Refresh", "Shuffle", "Repeat", "Go to current track", "Stop" };
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
		}
		Menu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
		assertEquals("Shuffle off", shuffle.getItem(0).getTitle().toString());
		assertEquals("Shuffle on", shuffle.getItem(1).getTitle().toString());
		Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
		assertEquals(3, repeat.size());
		assertEquals("Repeat all songs", repeat.getItem(2).getTitle().toString());
	}

	/** Share in the options menu sends the screen's name, then the playing track. */
	@Test
	public void shareFromOptionsMenuSendsScreenNameThenPlayingTrack() {
		Host host = new Host();
		Audio552489 screen = host.start();
		assertEquals("Listening to Nisha Bano Songs", shareFromOptions(screen));
		host.row(1).performClick();
		host.run();
		assertEquals("Listening to Track 2", shareFromOptions(screen));
	}

	/** Share in a row's context menu (group 4) sends that track's text. */
	@Test
	public void shareFromContextMenuSendsThatTrack() {
		Host host = new Host();
		host.start();
		assertEquals("Listening to Track 3", shareFromRow(host, 2));
	}

	/**
	 * describeTrack: album, year and genre in brackets, comma-separated, only those given; a network
	 * track adds its address; a track without a title is its address alone. With nothing playing,
	 * the options menu shares the list's current item the same way.
	 */
	@Test
	public void shareTextDescribesTrackFields() throws Exception {
		Host host = new Host();
		String[][] items = {
				{ "a.wav", "Song", "Album", "1999", "Pop", "ASSET" },
				{ "b.wav", "Song", "Album", null, "Pop", "ASSET" },
				{ "c.wav", "Song", null, "1999", "Pop", "ASSET" },
				{ "d.wav", "Song", null, "1999", null, "ASSET" },
				{ "e.wav", "Song", null, null, "Pop", "ASSET" },
				{ "f.wav", "Song", "Album", "1999", null, "ASSET" },
				{ "g.wav", "Song", null, null, null, "ASSET" },
				{ "http://localhost/song.mp3", "Song", "Album", null, null, "URL" },
				{ "http://localhost/live", null, null, null, null, "LIVE_STREAM" } };
		String[] expected = { "Song (Album, 1999, Pop)", "Song (Album, Pop)", "Song (1999, Pop)", "Song (1999)",
				"Song (Pop)", "Song (Album, 1999)", "Song", "Song (Album) http://localhost/song.mp3",
				"http://localhost/live" };
		writePlaylist(host.app, items, 1);
		Audio552489 screen = host.start();

		for (int i = 0; i < items.length; i++) {
			assertEquals("Listening to " + expected[i], shareFromRow(host, i));
		}
		assertEquals("Listening to Song (Album, Pop)", shareFromOptions(screen));
	}

	/**
	 * Go to current track toasts while nothing plays; with the 25th of 30 tracks playing and
	 * the list scrolled to the top, it brings that row into view.
	 */
	@Test
	public void gotoCurrentTrackScrollsToPlayingRow() throws Exception {
		Host host = new Host();
		String[][] items = new String[30][];
		for (int i = 0; i < items.length; i++) {
			items[i] = new String[] { "track_1.wav", "Track " + i, null, null, null, "ASSET" };
		}
		writePlaylist(host.app, items, -1);
		Audio552489 screen = host.start();
		MenuItem gotoCurrent = menuOf(screen).findItem(R.id.goto_current_track);
		assertTrue(screen.onOptionsItemSelected(gotoCurrent));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		screen.layoutManager.scrollToPosition(24);
		host.row(24).performClick();
		host.run();
		screen.layoutManager.scrollToPosition(0);
		host.row(0);
		assertTrue(screen.layoutManager.findLastVisibleItemPosition() < 24);
		ShadowToast.reset();
		assertTrue(screen.onOptionsItemSelected(gotoCurrent));
		assertTrue(host.row(24).isActivated());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** Refresh expands the spinner until the manager's expansion ends. */
	@Test
	public void refreshShowsSpinnerUntilExpanded() {
		Host host = new Host();
		Audio552489 screen = host.start();
		MenuItem refresh = menuOf(screen).findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());

		assertTrue(screen.onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(3, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	/** A 200x100 drawable in a 300x300 area measures 300x150, as the comment says. */
	@Test
	public void aspectRatioImageViewFitsDrawable() {
		AspectRatioImageView view = aspectView("heightToWidth|widthToHeight", null);
		view.measure(exactly(300), exactly(300));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	/**
	 * The ancestor cap: ancestor width 400, ratio 0.5 and padding 20 cap the content width at 180
	 * (so 200x90 with both sides adjusted); with height-to-width only, the width spec passes and
	 * the height follows the available width.
	 */
	@Test
	public void aspectRatioImageViewCapsToAncestorAndAdjustsOneSide() {
		AspectRatioImageView view = aspectView("heightToWidth|widthToHeight", "0.5");
		FrameLayout ancestor = new FrameLayout(view.getContext());
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);
		view.setPadding(10, 0, 10, 0);
		view.measure(exactly(300), exactly(300));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(90, view.getMeasuredHeight());

		AspectRatioImageView single = aspectView("heightToWidth", null);
		single.measure(exactly(300), exactly(50));
		assertEquals(300, single.getMeasuredWidth());
		assertEquals(150, single.getMeasuredHeight());
	}

	private static Menu menuOf(Audio552489 screen) {
		Host.idle();
		return shadowOf(screen).getOptionsMenu();
	}

	private static String shareFromOptions(Audio552489 screen) {
		screen.onOptionsItemSelected(menuOf(screen).findItem(R.id.share));
		return sentText(screen);
	}

	/** Long-presses the row's context menu through the adapter and picks its share entry. */
	private static String shareFromRow(Host host, int position) {
		MenuItem share = Host.entry(host.contextMenu(position), 4);
		assertEquals(position, share.getItemId());
		assertTrue(host.controller.get().onContextItemSelected(share));
		return sentText(host.controller.get());
	}

	private static String sentText(Audio552489 screen) {
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Items are {uri, title, album, year, genre, type}; the file is fresh, so the app loads it. */
	private static void writePlaylist(Context context, String[][] items, int currentIndex) throws Exception {
		JSONArray array = new JSONArray();
		for (String[] item : items) {
			array.put(new JSONObject().put("uri", item[0]).put("title", item[1]).put("album", item[2])
					.put("year", item[3]).put("genre", item[4]).put("type", item[5]));
		}
		JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", "test")
				.put("folder", "Audio552489/playlist_994859_762574_552489").put("currentIndex", currentIndex)
				.put("items", array);
		OutputStream out = context.openFileOutput("Audio552489_playlist.json", Context.MODE_PRIVATE);
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
	}

	/** A view around a 200x100 drawable; the parent id is the ancestor with id recycler. */
	private static AspectRatioImageView aspectView(String adjust, String widthRatio) {
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, adjust);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio).addAttribute(R.attr.aspectParentId, "@id/recycler");
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}
}
