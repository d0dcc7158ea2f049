package com.music.NishaBanoSongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one unique while the app runs.
 */
public class RequestCodes {

	// Starts above the fixed request codes the screens use (1 to 3 and 50).
	private static final AtomicInteger lastCode = new AtomicInteger(1000);


	/**
	 * A code not handed out before, larger than the previous one.
	 */
	public static int next() {
		return lastCode.incrementAndGet();
	}
}
