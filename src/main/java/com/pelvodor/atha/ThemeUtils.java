package com.pelvodor.atha;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour the theme gives the attribute; 0 when it gives none.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource id the theme gives the attribute; 0 when it gives none.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The active colour with the alpha of the theme's secondary text colour, so inactive controls
	 * fade the same way the theme fades secondary text; the active colour itself when the theme
	 * has no secondary text colour.
	 */
	public static int getSecondaryTextColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		boolean found = a.hasValue(0);
		int secondary = a.getColor(0, 0);
		a.recycle();
		if (!found) {
			return activeColor;
		}
		return (Color.alpha(secondary) << 24) | (activeColor & 0x00FFFFFF);
	}
}
