package com.pelvodor.atha;

import android.content.Context;

/**
 * The player settings the audio screens read when they start.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * Streaming is the only player type the app has, so it is always the one chosen.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
