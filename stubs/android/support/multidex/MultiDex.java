// Stand-in for the support library's android.support.multidex.MultiDex (outside code).
package android.support.multidex;

import android.content.Context;

public class MultiDex {
	/**
	 * Nothing to do: the app needs API 21 or later, where ART loads secondary dex files of the
	 * APK natively at install time.
	 */
	public static void install(Context context) {
	}
}
