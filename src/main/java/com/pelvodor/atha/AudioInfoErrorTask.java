package com.pelvodor.atha;

import android.widget.Toast;

/**
 * Runnable task handles the error case.
 */

/* package */final class AudioInfoErrorTask implements Runnable {
	private final Audio166160 owner;

	AudioInfoErrorTask(final Audio166160 owner) {
		this.owner = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Remove our waiting dialog.
		owner.removeDialog(Audio166160.DIALOG_GETTING_TRACK_INFO);

		// Only the waiting dialog is removed here; the progress indicator is left as it is.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
