package com.pelvodor.atha;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public final class AppUtils {
	private AppUtils() {
	}

	/**
	 * The versionName of this app's package.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}
}
