package com.music.NishaBanoSongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every delayMillis while running is true. The owner starts it by
 * posting runnable on handler and setting running, and stops it by clearing running and removing
 * runnable from handler.
 */
public class ProgressTicker {

	public boolean running;
	public Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Runs the task, then posts itself again while running is true.
	 */
	public Runnable runnable;
	public long delayMillis = 500;

	public ProgressTicker(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
