package com.pelvodor.atha;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups (ArtworkTask, AssetInfoTask and FileInfoTask), so a screen
 * keeps the running one in one field and can cancel it. After cancel(true) no listener is called,
 * because AsyncTask then runs onCancelled instead of onPostExecute.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
