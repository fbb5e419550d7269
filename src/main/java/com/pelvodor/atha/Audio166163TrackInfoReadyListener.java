package com.pelvodor.atha;

final class Audio166163TrackInfoReadyListener implements
		TrackInfoCallback {
	final Audio166163 owner;
	
	final AudioItem item;
	
	Audio166163TrackInfoReadyListener(Audio166163 audio,
									  AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed and the refresh progress hidden before the info fields are
		// filled, so the info dialog opens over a cleared screen.
		owner.removeDialog(Audio166163.DIALOG_GETTING_TRACK_INFO);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			// track info wasn't found, or there was an error
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.filterHtml();
		owner.showingTrackInfo = true;
		owner.finishTrackInfoRequest();
		// show the track info dialog once the info is ready
		owner.showDialog(Audio166163.DIALOG_TRACK_INFO);
	}
}
