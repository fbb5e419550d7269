package com.pelvodor.atha;

/**
 * Runnable task that shows the feed's track info without looked-up details.
 */

/* package */final class AudioInfoFallbackTask implements Runnable {
	private final Audio166160 owner;
	private final AudioItem item;

	AudioInfoFallbackTask(final Audio166160 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Remove our waiting dialog.
		owner.removeDialog(Audio166160.DIALOG_GETTING_TRACK_INFO);

		// Turn off progress indicator.
		owner.hideProgressIndicator();
		// Unlike the ready path, the request is finished before the fields are filled.
		owner.finishTrackInfoRequest();

		// Give them the feed's info. Then display dialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// If dialog box is currently being displayed, close it. We
		// don't want the user to be confused.
		owner.dismissTrackInfoDialog();

		// Now show the dialog.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio166160.DIALOG_TRACK_INFO);
	}
}
