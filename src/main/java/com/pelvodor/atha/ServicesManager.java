package com.pelvodor.atha;

/**
 * App-wide singleton, created on the first read of {@link Holder#INSTANCE}.
 */
public final class ServicesManager {
	private ServicesManager() {
	}

	public static final class Holder {
		public static final ServicesManager INSTANCE = new ServicesManager();
	}
}
