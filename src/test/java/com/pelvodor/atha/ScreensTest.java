/*
 * Checks that Audio166231 and Audio167186 each list their tracks, pass a tapped row to
 * AudioService, and show a track-info dialog from a row's context menu. Each test runs its helper
 * for both screens. open builds the activity, idles the main looper and delivers started services
 * through AppDriver, so the list is filled before any check. setUp starts RadioServer on port
 * 8765, passes 1000 ms length and no prepare delay to AppDriver.mediaInfo, and keeps the
 * AudioService that AppDriver.bindTo returns.
 */
package com.pelvodor.atha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import radio.RadioServer;

/**
 * The screens Audio166231 and Audio167186: listing, playing a tapped track, track info.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;
	private AudioService service;
	// Audio167186's arrays hold a remote playlist, which its manager fetches when expanding.
	private RadioServer radio;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		radio = RadioServer.start(8765);
		AppDriver.mediaInfo(1000, 0);
		// Kept so playsTappedTrack can check the item the bound service is playing.
		service = AppDriver.bindTo(AudioService.class);
	}

	@After
	public void tearDown() throws IOException {
		// Frees port 8765 for the next test's setUp.
		radio.close();
	}

	@Test
	public void eachScreenListsItsTracksFromItsArrays() {
		listsTracks(Audio166231.class, R.array.Audio166231_track_titles);
		listsTracks(Audio167186.class, R.array.Audio167186_track_titles);
	}

	@Test
	public void theServicePlaysATappedTrack() {
		playsTappedTrack(Audio166231.class);
		playsTappedTrack(Audio167186.class);
	}

	@Test
	public void theContextMenuShowsABundledTracksInfo() {
		// Lookups run at once; their results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		showsTrackInfo(Audio166231.class);
		showsTrackInfo(Audio167186.class);
	}

	private void listsTracks(Class<? extends AndromoActivity> screen, int titlesRes) {
		RecyclerView list = open(screen).findViewById(R.id.recycler);
		String[] titles = app.getResources().getStringArray(titlesRes);
		// Each laid-out row must show the title of the adapter item at the same position.
		assertTrue(list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			String shown = ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString();
			assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(i).title, shown);
		}
		String first = ((PlaylistAdapter) list.getAdapter()).getItem(0).title;
		// Only the first item is checked against the screen's title array; the failure message is
		// that title.
		assertTrue(first, Arrays.asList(titles).contains(first));
	}

	private void playsTappedTrack(Class<? extends AndromoActivity> screen) {
		RecyclerView list = open(screen).findViewById(R.id.recycler);
		// Taps the second row, so the list must show at least two rows.
		list.getChildAt(1).performClick();

		// peek leaves the intent queued, so startServices still delivers it to the service.
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals("com.pelvodor.atha.audio.action.PLAY", play.getAction());
		AppDriver.startServices();
		// assertSame requires the service to hold the adapter's own item object, not an equal
		// copy.
		assertSame(((PlaylistAdapter) list.getAdapter()).getItem(1), service.getCurrentItem());
	}

	private void showsTrackInfo(Class<? extends AndromoActivity> screen) {
		AndromoActivity activity = open(screen);
		RecyclerView list = activity.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		int index = 0;
		// Finds the first bundled track, whose info is what the dialog must show.
		while (!adapter.getItem(index).isAsset()) {
			index++;
		}
		// A long press builds the row's context menu like this; choosing "Track info" selects
		// the item of group 6.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(index).createContextMenu(menu);
		MenuItem trackInfo = null;
		for (int i = 0; i < menu.size(); i++) {
			// The loop does not stop early, so the last item of group 6 is kept.
			if (menu.getItem(i).getGroupId() == 6) {
				trackInfo = menu.getItem(i);
			}
		}
		assertTrue(activity.onContextItemSelected(trackInfo));
		AppDriver.idle();

		// The dialog's title view must hold the chosen track's title.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(adapter.getItem(index).title,
				((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	/**
	 * Starts the screen and carries out the playlist manager requests it makes (LOAD, then EXPAND
	 * and SAVE on a first start), delivering the manager's broadcasts.
	 */
	private AndromoActivity open(Class<? extends AndromoActivity> screen) {
		AndromoActivity activity = Robolectric.buildActivity(screen).setup().get();
		AppDriver.idle();
		AppDriver.startServices();
		return activity;
	}
}
