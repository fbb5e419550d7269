package com.pelvodor.atha;

/**
 * Callback listener that handles the ready case.
 */

/* package */final class AudioInfoReadyCallback implements TrackInfoCallback {
	private final Audio166160 owner;
	private final AudioItem item;

	AudioInfoReadyCallback(final Audio166160 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvodor.atha.TrackInfoCallback#onTrackInfo(com.pelvodor.atha.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove our waiting dialog.
		owner.removeDialog(Audio166160.DIALOG_GETTING_TRACK_INFO);

		// Turn off progress indicator.
		owner.hideProgressIndicator();

		// Show the track info found, if any, otherwise just give them the
		// feed's info. Then display dialog.
		owner.trackInfoTitle = item.title;
		// A null lookup result clears artist, album and year, so values from an earlier track are
		// not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// If dialog box is currently being displayed, close it. We
		// don't want the user to be confused.
		owner.dismissTrackInfoDialog();

		// Now show the dialog.
		owner.showingTrackInfo = true;
		// The request is finished before the info dialog is shown.
		owner.finishTrackInfoRequest();
		owner.showDialog(Audio166160.DIALOG_TRACK_INFO);
	}
}
