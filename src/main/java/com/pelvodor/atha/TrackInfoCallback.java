package com.pelvodor.atha;

/**
 * Receives the tags AssetInfoTask or FileInfoTask read, on the main thread; null when none could be
 * read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
