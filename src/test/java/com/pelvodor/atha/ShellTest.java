/*
 * Robolectric tests for the app's navigation shell: the home list's rows and what a tap starts, up
 * navigation from an audio screen, the parent-reachability check for a class name that cannot be
 * loaded, the about screen's version text, the settings screen's fragment, and
 * AspectRatioImageView's sizing inside a named ancestor. Each test builds its own activity or
 * views, so no state passes between tests. Started activities are checked through the recorded
 * next intent, not by running them.
 */
package com.pelvodor.atha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	@Test
	public void homeListsTheScreensAndOpensTheTappedOne() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);

		// Seven rows: row 0 and row 4 carry screen title strings, and the last two are the fixed
		// Settings and About entries.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.Audio166160_activity_title), list.getAdapter().getItem(0));
		assertEquals(home.getString(R.string.Audio167186_activity_title), list.getAdapter().getItem(4));
		assertEquals("Settings", list.getAdapter().getItem(5));
		assertEquals("About", list.getAdapter().getItem(6));

		// A null view is enough here, because only the position and id reach the click listener.
		list.performItemClick(null, 3, 3);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(Audio166231.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void upFromAnAudioScreenStartsTheHomeScreen() {
		// Created only: the screen binds the audio service on start, which this test does not need.
		Audio166160 audio = Robolectric.buildActivity(Audio166160.class).create().get();
		assertNotNull(audio.toolbar.getNavigationIcon());
		assertEquals(audio.getString(R.string.Audio166160_activity_title), audio.toolbar.getTitle());

		// android.R.id.home is the id the framework gives the toolbar's up button, so this takes
		// the same path as tapping the navigation icon.
		shadowOf(audio).clickMenuItem(android.R.id.home);

		Intent next = shadowOf(audio).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// The audio screen finishes itself after starting home instead of staying on the back
		// stack.
		assertTrue(audio.isFinishing());
	}

	@Test
	public void aParentClassThatDoesNotExistIsNotReachable() {
		// setContentView is overridden to do nothing, so no layout or window is needed, and the
		// only parent name given cannot be loaded.
		AndromoActivity orphan = new AndromoActivity() {
			@Override
			protected void setContentView() {
			}

			@Override
			public String[] getParentClassNamesArray() {
				return new String[] { "com.pelvodor.atha.NoSuchScreen" };
			}
		};
		// The checker has to answer false, and not throw, when the parent class does not exist.
		assertFalse(new AndromoActivity.ParentChecker().isReachable(orphan, "material"));
	}

	@Test
	public void aboutShowsThePackageVersion() {
		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		TextView version = (TextView) about.findViewById(R.id.app_version);
		assertEquals("Version 1.0", version.getText().toString());
	}

	@Test
	public void settingsShowsThePreferencesFragment() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(settings.getFragmentManager().findFragmentById(R.id.settings_container) instanceof AndromoPreferencesFragment);
		assertEquals("Settings", settings.toolbar.getTitle());
	}

	@Test
	public void aspectRatioImageViewKeepsItsRatioWithinTheNamedAncestor() {
		// Both aspect modes are on, the ancestor to search for is the one with R.id.list, and the
		// X ratio is 0.5.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "width|height")
				.addAttribute(R.attr.aspectParentId, "@id/list")
				.addAttribute(R.attr.aspectRatioX, "0.5")
				.build();
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.list);
		// The ancestor is never measured, so its only size is the 400 by 200 in these layout
		// params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
		AspectRatioImageView image = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		// An intrinsic size of 100 by 50 gives the 2:1 image that the height check relies on.
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		image.setImageDrawable(drawable);
		ancestor.addView(image);

		// Half the ancestor's 400 px width caps the view at 200 px; the 2:1 image then is 100 px high.
		image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
		assertEquals(200, image.getMeasuredWidth());
		assertEquals(100, image.getMeasuredHeight());

		// In a window where no ancestor has the id, the search ends at the window root and the
		// view keeps the space it is given.
		Activity window = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity is the context and the view becomes its content view, so its ancestors are
		// the window's own views, none with R.id.list.
		AspectRatioImageView lost = new AspectRatioImageView(window, attrs);
		lost.setImageDrawable(drawable);
		window.setContentView(lost);
		lost.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
		// 400 is the whole AT_MOST width, so no cap was applied. Height is not asserted here.
		assertEquals(400, lost.getMeasuredWidth());
	}
}
