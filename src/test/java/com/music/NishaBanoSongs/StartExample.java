/*
 * Starts the app through Host, clicks the first list row, then prints one report of the screen:
 * title bar, each list row's title, track title and times, whether play and pause are visible, and
 * the audio service's state.
 */
package com.music.NishaBanoSongs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would, taps the first track and prints what the screen shows.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		Host.newProcess();
		Host host = new Host();
		Audio552489 screen = host.start();
		host.row(0).performClick();
		// The screen is read only after host.run, so the report shows the state after the click
		// rather than before it.
		host.run();

		StringBuilder out = new StringBuilder();
		out.append("Title bar: ").append(screen.getSupportActionBar().getTitle()).append('\n');
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The bound comes from the adapter's item count, so host.row(i) must give a view for every
		// item, not just the first.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			out.append("Row ").append(i + 1).append(": ")
					.append(((TextView) host.row(i).findViewById(R.id.list_item_title)).getText()).append('\n');
		}
		out.append("Track title: ").append(text(screen, R.id.track_title)).append('\n');
		out.append("Time: ").append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total)).append('\n');
		out.append("Play button shown: ").append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE).append('\n');
		out.append("Pause button shown: ").append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE).append('\n');
		out.append("Player state: ").append(host.audioService.getState()).append('\n');
		System.out.print(out);
	}

	/**
	 * A view found for an id that is not a TextView fails this cast with a ClassCastException.
	 */
	private static CharSequence text(Audio552489 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
