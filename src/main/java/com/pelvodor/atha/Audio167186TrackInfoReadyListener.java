package com.pelvodor.atha;

final class Audio167186TrackInfoReadyListener implements TrackInfoCallback {
	final Audio167186 audio;
	final AudioItem item;

	Audio167186TrackInfoReadyListener(Audio167186 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is dropped before the info dialog is shown, so both are never up
		// together.
		audio.removeDialog(Audio167186.DIALOG_GETTING_TRACK_INFO);
		audio.hideProgressIndicator();
		audio.trackInfoTitle = item.title;
		// A null result still opens the info dialog, with artist, album and year blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		// Set before the info dialog is shown, so the dialog can read the fields already filled in.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio167186.DIALOG_TRACK_INFO);
	}
}
