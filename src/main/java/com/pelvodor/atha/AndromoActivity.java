package com.pelvodor.atha;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Base of the app's screens: sets the subclass's layout, installs its toolbar as the action bar,
 * offers Up to the parent screen named by {@link #getParentClassNamesArray()} and hands the
 * theme's colours to {@link #onToolbarSwatchReady(int, int)} once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected Toolbar toolbar;
	private ProgressBar progressIndicator;

	/**
	 * Tells whether the screen named by the activity's parent class names can be started.
	 */
	public static class ParentChecker {
		/**
		 * @param navigationStyle the navigation style the caller asks for; every style reaches the
		 *            parent the same way here.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			for (String className : activity.getParentClassNamesArray()) {
				try {
					Class.forName(className);
					return true;
				} catch (ClassNotFoundException e) {
					// Try the next name.
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				progressIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
				progressIndicator.setIndeterminate(true);
				progressIndicator.setVisibility(View.GONE);
				toolbar.addView(progressIndicator, new android.widget.Toolbar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
			}
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The swatch is the theme's primary colour; the title colour is left to the toolbar theme.
		TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int swatchColor = a.hasValue(0) ? a.getColor(0, -1) : -1;
		a.recycle();
		onToolbarSwatchReady(swatchColor, -1);
	}

	/**
	 * Sets the screen's layout; called from onCreate before the toolbar is looked up.
	 */
	protected abstract void setContentView();

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of the parent screens, tried in order for Up.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * Called once after onCreate. -1 for the swatch means "leave the background", -1 for the
	 * title colour means "take it from the toolbar theme".
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		if (toolbar != null) {
			toolbar.setTitle(resId);
		}
	}

	/**
	 * Subclasses inflate their own items first and return this result, so the menu is shown.
	 * The base adds no items of its own, so {@code addSharedItems} changes nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			for (String className : getParentClassNamesArray()) {
				try {
					Intent intent = new Intent(this, Class.forName(className));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					return true;
				} catch (ClassNotFoundException e) {
					// Try the next name.
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	void showProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.setVisibility(View.VISIBLE);
		}
	}

	void hideProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.setVisibility(View.GONE);
		}
	}
}
