package com.pelvodor.atha;

final class Audio167186$17 implements TrackInfoCallback {
	final Audio167186 audio;
	final AudioItem item;

	Audio167186$17(Audio167186 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is dropped before dialog 2 is shown, so both are never up together.
		audio.removeDialog(3);
		audio.hideProgressIndicator();
		audio.trackInfoTitle = item.title;
		// A null result still opens the info dialog, with artist, album and year blank.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		// Set before showDialog(2), so the dialog can read the fields already filled in.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
