package com.pelvodor.atha;

/**
 * Forwards loaded info to the activity for the captured item, and keeps the stream URL only for
 * codes -3 and -1.
 */
final class Audio167186TrackLoadListener implements ArtworkTask.AudioInfoListener {
	final Audio167186 audio;
	final AudioItem item;

	Audio167186TrackLoadListener(Audio167186 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioInfoResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Any other code leaves lastBadHtml as it was.
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
}
