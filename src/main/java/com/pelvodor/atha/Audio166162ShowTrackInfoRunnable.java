/*
 * Runnable that closes the owner's track-info progress dialog and opens its track info dialog,
 * filled only from the item's title and description with the other fields blank.
 */
package com.pelvodor.atha;

final class Audio166162ShowTrackInfoRunnable implements
		Runnable {
	final Audio166162 owner;
	
	final AudioItem item;
	
	Audio166162ShowTrackInfoRunnable(Audio166162 audio,
									 AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio166162.DIALOG_GETTING_TRACK_INFO);
		owner.hideProgress();
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// Set to empty strings so that values left from an earlier track are not shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.filterHtml();
		owner.showingTrackInfo = true;
		// show the track info dialog once the info is ready
		owner.showDialog(Audio166162.DIALOG_TRACK_INFO);
	}
}
