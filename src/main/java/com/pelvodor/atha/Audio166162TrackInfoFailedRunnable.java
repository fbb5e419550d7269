package com.pelvodor.atha;

import android.widget.Toast;

final class Audio166162TrackInfoFailedRunnable implements
		Runnable {
	final Audio166162 owner;
	
	Audio166162TrackInfoFailedRunnable(Audio166162 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		// Only closes the progress dialog and shows a long toast; the stored track info fields are
		// left unchanged.
		owner.removeDialog(Audio166162.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
