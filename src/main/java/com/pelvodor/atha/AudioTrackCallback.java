package com.pelvodor.atha;

/**
 * Ties a lookup result to the item it was requested for.
 */
/* package */final class AudioTrackCallback implements ArtworkTask.AudioInfoListener {
	private final Audio166160 owner;
	private final AudioItem item;

	AudioTrackCallback(Audio166160 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvodor.atha.ArtworkTask.AudioInfoListener#onResult(com.pelvodor.atha.AudioInfoResult)
	 */
	@Override
	public final void onResult(AudioInfoResult result) {
		// Passes the result straight to the owner together with the item.
		owner.showTrackInfo(item, result);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvodor.atha.ArtworkTask.AudioInfoListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
			// Only failure codes -1 and -3 keep the stream URL; every other code is ignored.
			case -1 :
			case -3 : {
				owner.lastBadHtml = url;

				break;
			}
		}
	}
}
