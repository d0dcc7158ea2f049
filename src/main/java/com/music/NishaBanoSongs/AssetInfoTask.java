package com.music.NishaBanoSongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, and closes the descriptor.
 * The result is a TrackInfo, or empty when the file cannot be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever understands.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
			try {
				descriptor.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
