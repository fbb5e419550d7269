package com.pelvodor.atha;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track that is not bundled: an http(s) URL or a local
 * path. The callback gets null when the tags cannot be read.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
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
