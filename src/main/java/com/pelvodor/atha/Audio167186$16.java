package com.pelvodor.atha;

/**
 * Forwards loaded info to the activity for the captured item, and keeps the stream URL only for
 * codes -3 and -1.
 */
final class Audio167186$16 implements ArtworkTask.AudioInfoListener {
	final Audio167186 audio;
	final AudioItem item;

	Audio167186$16(Audio167186 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(AudioInfoResult audioinforesult) {
		audio.showTrackInfo(item, audioinforesult);
	}

	@Override
	public final void onError(String response, int code) {
		// Any other code leaves lastHtml as it was.
		switch (code) {
		case -3:
		case -1:
			audio.lastHtml = response;
			break;

		default:
			break;
		}
	}
}
