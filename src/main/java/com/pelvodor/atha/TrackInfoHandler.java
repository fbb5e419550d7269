/*
 * Receives fetched track info for one item, fills the activity's track-info fields from it, then
 * shows the info dialog. Title and description always come from the item; artist, album and year
 * come from the info, or become empty strings when it is null. The shoutcast field is always
 * cleared.
 */
package com.pelvodor.atha;

final class TrackInfoHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audio166231 activity;

    TrackInfoHandler(Audio166231 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
            // Closes the progress dialog before the info dialog shows the info.
            activity.removeDialog(Audio166231.DIALOG_GETTING_TRACK_INFO);
            activity.finishTrackInfoRequest();
            activity.trackInfoTitle = item.title;
            if (info != null) {
                    activity.trackInfoArtist = info.artist;
                    activity.trackInfoAlbum = info.album;
                    activity.trackInfoYear = info.year;                    
            } else {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = ""; 
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoDialog();
            activity.showingTrackInfo = true;
            // Called here after the fields are updated, whereas ShowTrackInfoTask calls it before
            // setting them.
            activity.prepareTrackInfoDialog();
            activity.showDialog(Audio166231.DIALOG_TRACK_INFO);
    }
}
