package com.pelvodor.atha;

/**
 * Callback listener handles the matching audio track provided.
 */

/* package */final class AudioTrackCallback implements AudioInfoTask.AudioInfoListener {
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
	 * @see com.pelvodor.atha.AudioInfoTask.AudioInfoListener#onAudioInfo(com.pelvodor.atha.AudioInfoResult)
	 */
	@Override
	public final void onAudioInfo(AudioInfoResult result) {
		// Passes the result straight to the owner together with the item.
		owner.onArtworkFound(item, result);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvodor.atha.AudioInfoTask.AudioInfoListener#onFailure(java.lang.String, int)
	 */
	@Override
	public final void onFailure(String reason, int id) {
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
