package com.music.NishaBanoSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network checks for the download code, whose callers pass no Context. The application Context is
 * handed in with init, which the downloader and the cache map services call in onCreate.
 * AudioCacheMap.getDirectory uses it as well.
 * Before any init there is no way to ask: isAvailable answers true (the download is tried, and a
 * missing network ends it with an ERROR broadcast) and canAutoDownload answers false (nothing is
 * downloaded on its own without knowing that the network is unmetered).
 */
public final class NetworkUtils {
	private static volatile Context appContext;

	private NetworkUtils() {
	}

	/**
	 * Keeps the application Context of the given one; null is ignored.
	 */
	public static void init(Context context) {
		if (context != null && appContext == null) {
			Context app = context.getApplicationContext();
			appContext = app != null ? app : context;
		}
	}

	/**
	 * The Context given to init, or null before the first init.
	 */
	static Context getContext() {
		return appContext;
	}

	private static ConnectivityManager getManager() {
		Context context = appContext;
		return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True when the active network is connected, or when that cannot be asked (see above).
	 */
	public static boolean isAvailable() {
		ConnectivityManager manager = getManager();
		if (manager == null) {
			return appContext == null;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True only when a network is connected and it is not metered (wifi and the like).
	 */
	public static boolean canAutoDownload() {
		ConnectivityManager manager = getManager();
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
	}
}
