package com.music.NishaBanoSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/**
 * The player jobs from the app's start: tap to play, the transport controls, seeking, shuffle,
 * repeat, the context menu's playback entries, the paused blink and the player's errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private Host host;
	private Audio552489 screen;

	@Before
	public void start() {
		Host.newProcess();
		host = new Host();
		screen = host.start();
	}

	@Test
	public void tapOnRowPlaysTrack() {
		tap(1);
		assertShows("Track 2", "0:00", AudioService.PlaybackState.Playing);
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(host.row(1).isActivated());
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(Host.TRACK_MILLIS, bar.getMax());
		advance(1100);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(bar.getProgress() >= 1000);
	}

	@Test
	public void transportControls() {
		tap(0);
		click(R.id.pause);
		assertShows("Track 1", "0:00", AudioService.PlaybackState.Paused);
		click(R.id.play);
		assertShows("Track 1", "0:00", AudioService.PlaybackState.Playing);
		click(R.id.next);
		assertShows("Track 2", "0:00", AudioService.PlaybackState.Playing);
		click(R.id.prev);
		assertShows("Track 1", "0:00", AudioService.PlaybackState.Playing);
		menu(R.id.stop);
		assertShows("", "0:00", AudioService.PlaybackState.Stopped);
	}

	@Test
	public void seekBarDragSeeks() {
		tap(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(1500);
		listener.onProgressChanged(bar, 1500, true);
		listener.onStopTrackingTouch(bar);
		host.run();
		assertEquals("0:01", text(R.id.time_current));
		// A change that is not the user's does not move the player.
		listener.onProgressChanged(bar, 0, false);
		assertTrue(host.audioService.getCurrentPosition() >= 1500);
		// The rest of the track is half a second long now.
		advance(600);
		assertShows("Track 2", "0:00", AudioService.PlaybackState.Playing);
	}

	@Test
	public void shuffleFollowsOrderAndIsStored() {
		click(R.id.indicator_shuffle);
		List<Integer> order = host.audioService.getPlaylist().shuffleOrder;
		tap(order.get(0));
		endTrack();
		assertShows("Track " + (order.get(1) + 1), "0:00", AudioService.PlaybackState.Playing);

		restart();
		assertTrue(prepareMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
	}

	@Test
	public void repeatOneReplaysAndModeIsStored() {
		menu(R.id.repeat_mode_single);
		tap(0);
		endTrack();
		assertShows("Track 1", "0:00", AudioService.PlaybackState.Playing);
		assertTrue(host.audioService.getCurrentPosition() < 500);
		// The indicator goes on from one track to all tracks.
		click(R.id.indicator_repeat);

		restart();
		assertTrue(prepareMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
	}

	@Test
	public void contextMenuPlayback() {
		context(14, 1);
		assertShows("Track 2", "0:00", AudioService.PlaybackState.Playing);
		advance(1000);
		// Pause and stop act only on the current track's row.
		context(16, 0);
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		context(16, 1);
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
		// Play resumes the paused track where it was.
		context(14, 1);
		assertShows("Track 2", "0:01", AudioService.PlaybackState.Playing);
		context(18, 1);
		assertTrue(host.audioService.getCurrentPosition() < 500);
		context(17, 1);
		assertShows("", "0:00", AudioService.PlaybackState.Stopped);
	}

	@Test
	public void pausedTimeBlinksAndStateSurvivesLeaving() {
		tap(1);
		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		advance(505);
		assertEquals(View.INVISIBLE, time.getVisibility());
		advance(505);
		assertEquals(View.VISIBLE, time.getVisibility());

		host.controller.pause().stop();
		Host.idle();
		host.controller.restart().resume();
		host.run();
		assertShows("Track 2", "0:00", AudioService.PlaybackState.Paused);
		boolean shown = time.getVisibility() == View.VISIBLE;
		advance(505);
		assertEquals(shown, time.getVisibility() != View.VISIBLE);
		click(R.id.play);
		advance(505);
		assertShows("Track 2", "0:00", AudioService.PlaybackState.Playing);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void playerErrorShowsAsTitle() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
				info.scheduleErrorAtOffset(500, 1, 0);
				return info;
			}
		});
		tap(0);
		advance(600);
		assertShows("Unable to play Track 1", "0:00", AudioService.PlaybackState.Stopped);
		// A track whose file is missing fails before it plays.
		host.audioService.getPlaylist().getItem(2).uri = "missing.wav";
		tap(2);
		assertShows("Unable to play Track 3", "0:00", AudioService.PlaybackState.Stopped);
	}

	/**
	 * At a track's end and on the buttons, the service moves as the repeat mode says; with another
	 * list in the service the buttons only move the highlighted row.
	 */
	@Test
	public void stepsFollowRepeatMode() {
		tap(2);
		click(R.id.next);
		assertShows("Track 3", "0:00", AudioService.PlaybackState.Playing);
		endTrack();
		assertShows("", "0:00", AudioService.PlaybackState.Stopped);

		menu(R.id.repeat_mode_all);
		tap(2);
		endTrack();
		assertShows("Track 1", "0:00", AudioService.PlaybackState.Playing);
		click(R.id.prev);
		assertShows("Track 3", "0:00", AudioService.PlaybackState.Playing);
		// One track repeats at the end only; the buttons still move.
		menu(R.id.repeat_mode_single);
		click(R.id.prev);
		assertShows("Track 2", "0:00", AudioService.PlaybackState.Playing);

		Playlist other = new Playlist();
		other.id = "other";
		host.audioService.setPlaylist(other);
		click(R.id.next);
		assertTrue(host.row(2).isActivated());
		assertFalse(host.row(1).isActivated());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		assertEquals("Track 2", host.audioService.getNowPlayingText());
	}

	private void tap(int row) {
		host.row(row).performClick();
		host.run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void advance(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	private void endTrack() {
		advance(Host.TRACK_MILLIS + 100);
	}

	private MenuBuilder prepareMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(prepareMenu().findItem(id));
		host.run();
	}

	/**
	 * Builds the row's context menu as a long press does and picks the entry of this group.
	 */
	private void context(int group, int row) {
		host.choose(row, group);
		host.run();
	}

	/**
	 * A new screen on a new player, as after the app was closed; preferences stay.
	 */
	private void restart() {
		host.controller.pause().stop().destroy();
		host = new Host();
		screen = host.start();
	}

	private void assertShows(String title, String time, AudioService.PlaybackState state) {
		assertEquals(state, host.audioService.getState());
		assertEquals(title, text(R.id.track_title));
		assertEquals(time, text(R.id.time_current));
		boolean playing = state == AudioService.PlaybackState.Playing;
		assertEquals(playing, screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(!playing, screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
