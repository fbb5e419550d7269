package com.pelvodor.atha;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast.
 */
final class Audio167186TrackInfoFailedRunnable implements Runnable {
	final Audio167186 audio;

	Audio167186TrackInfoFailedRunnable(Audio167186 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio167186.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
