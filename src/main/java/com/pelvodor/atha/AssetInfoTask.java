package com.pelvodor.atha;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset through its descriptor, which it closes.
 * The callback gets null when the tags cannot be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
