package com.pelvodor.atha;

import android.content.Context;

/**
 * The app's title, used where a share text has no track to name.
 */
public final class AppTitleHelper {
	private AppTitleHelper() {
	}

	/**
	 * The resource id of the app's label, the key {@link #getAppName(Context, int)} takes.
	 */
	public static int getSourceId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int sourceId) {
		return context.getString(sourceId);
	}
}
