package com.music.NishaBanoSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener, on the main thread, whether it
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onDeleteResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Deletes the first path. A file that is already missing counts as deleted.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
			return Boolean.FALSE;
		}
		File file = new File(paths[0]);
		return Boolean.valueOf(file.delete() || !file.exists());
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onDeleteResult(success != null && success.booleanValue());
		}
	}
}
