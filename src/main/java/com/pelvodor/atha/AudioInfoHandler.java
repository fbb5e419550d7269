package com.pelvodor.atha;

/**
 * Forwards audio info results to the activity for the item it was created for.
 */
final class AudioInfoHandler implements ArtworkTask.AudioInfoListener {
    final AudioItem item;
    final Audio166231 activity;

    AudioInfoHandler(Audio166231 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
    }

    @Override
    public final void onResult(AudioInfoResult result) {
            this.activity.onAudioInfoReceived(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
      switch (code) {
        // For these codes only, the stream URL is kept on the activity; other failures are
        // ignored.
        case -3:
        case -1:
          this.activity.lastBadHtml = url;
          break;
      }
    }
}
