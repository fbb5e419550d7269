package com.pelvodor.atha;

/**
 * Callback listener handles the matching audio track provided.
 */

/* package */final class AudioTrackCallback implements ArtworkTask.AudioInfoListener {
	/**
	 * Ties a lookup result to the item it was requested for.
	 */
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
	public final void onError(String reason, int id) {
		// Track possible errors so we can take proactive steps.
		switch (id) {
			// Only failure ids -1 and -3 keep the reason text; every other id is ignored.
			case -1 :
			case -3 : {
				owner.lastBadHtml = reason;

				break;
			}
		}
	}
}
