package com.pelvodor.atha;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio167186$19 implements Runnable {
	final Audio167186 audio;

	Audio167186$19(Audio167186 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// 1 is the long toast duration.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
