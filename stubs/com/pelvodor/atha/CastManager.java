// Stand-in for the casting (remote playback) manager (outside code). Nothing is cast; the app
// only creates the single instance.
package com.pelvodor.atha;

public class CastManager {
	private CastManager() {
	}

	public static final class Holder {
		public static final CastManager INSTANCE = new CastManager();
	}
}
