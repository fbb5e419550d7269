/*
 * When run, dismisses the progress dialog and indicator, copies the item's title and description
 * into the screen's track-info fields with artist, album, year and shoutcast blanked, refreshes
 * the playlist view and opens the track-info dialog.
 */
package com.pelvodor.atha;

final class Audio167186ShowTrackInfoRunnable implements Runnable {
	final Audio167186 audio;
	final AudioItem item;

	Audio167186ShowTrackInfoRunnable(Audio167186 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio167186.DIALOG_GETTING_TRACK_INFO);
		audio.hideProgressIndicator();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio167186.DIALOG_TRACK_INFO);
	}
}
