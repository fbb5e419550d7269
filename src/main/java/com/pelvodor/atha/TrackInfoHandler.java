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
            // Closes dialog 3 before dialog 2 shows the info.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            // A null result still shows the dialog, with empty artist, album and year.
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
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
    }
}
