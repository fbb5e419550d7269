package com.pelvodor.atha;

import android.widget.Toast;

/**
 * Closes the progress dialog, then shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio166231 activity;

    TrackInfoErrorTask(Audio166231 activity) {
            this.activity = activity;
    }

    @Override
    public final void run() {
            activity.removeDialog(Audio166231.DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
