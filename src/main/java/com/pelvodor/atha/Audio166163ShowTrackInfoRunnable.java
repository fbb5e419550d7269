/*
 * Runnable that closes the owner's track-info progress dialog, hides the refresh progress and
 * opens the track info dialog, using only the item's title and description.
 */
package com.pelvodor.atha;

final class Audio166163ShowTrackInfoRunnable implements
		Runnable {
	final Audio166163 owner;
	
	final AudioItem item;
	
	Audio166163ShowTrackInfoRunnable(Audio166163 audio,
									 AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio166163.DIALOG_GETTING_TRACK_INFO);
		owner.hideRefreshProgress();
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// Set to empty strings so that values left from an earlier track are not shown in the
		// dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.filterHtml();
		owner.showingTrackInfo = true;
		// show the track info dialog once the info is ready
		owner.showDialog(Audio166163.DIALOG_TRACK_INFO);
	}
}
