package com.pelvodor.atha;

/**
 * Same as the callback with a null result: shows the info dialog with only title and description.
 */
final class Audio167186$18 implements Runnable {
	final Audio167186 audio;
	final AudioItem item;

	Audio167186$18(Audio167186 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideProgressIndicator();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
