/*
 * Swaps the progress dialog for the track-info dialog using only the item's own title and
 * description, and clears the artist, album, year and shoutcast fields. The fields are set before
 * updateTrackInfoDialog, and showingTrackInfo before showDialog.
 */
package com.pelvodor.atha;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio166231 activity;

    ShowTrackInfoTask(Audio166231 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
    }

    @Override
    public final void run() {
            activity.removeDialog(Audio166231.DIALOG_GETTING_TRACK_INFO);
            activity.finishTrackInfoRequest();
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = item.title;
            // Cleared so values left from an earlier track do not show.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoDialog();
            activity.showingTrackInfo = true;
            activity.showDialog(Audio166231.DIALOG_TRACK_INFO);
    }
}
