package com.music.NishaBanoSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for clients in the same process: it hands them the service object itself. The
 * reference is weak so that a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

	public final WeakReference<T> reference;

	public LocalBinder(T service) {
		reference = new WeakReference<>(service);
	}
}
