// Stand-in for the ads helper (outside code): it shows no ad, so an ad container stays empty
// and hidden.
package com.pelvodor.atha;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {
	private static final AdHelper INSTANCE = new AdHelper();

	private AdHelper() {
	}

	public static AdHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Empties and hides the screen's ad container (it may be missing from the layout).
	 */
	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * No ad is shown, so there is none to refresh.
	 */
	public static void refreshAds() {
	}
}
