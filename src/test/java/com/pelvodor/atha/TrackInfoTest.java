/*
 * Robolectric tests for the track info dialog, opened from a row's context menu or by
 * showDialog(3), for bundled assets, live streams and failures. setUp binds the audio service and
 * makes async lookups run inline. Their results still come back through the main looper, so each
 * test calls idle() before reading the dialog. tearDown clears DataSource's shared metadata
 * mappings between tests. The helpers open a screen and finish its playlist loading, pick the
 * first bundled or live item from the adapter, and read views from the latest dialog. The
 * activity's pending item, lastBadHtml and infoTask fields are asserted directly.
 */
package com.pelvodor.atha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import radio.RadioServer;

/**
 * Track info from the row context menu: tags of bundled tracks, the stream server's status of live
 * streams (against the stand-in radio server the track arrays name), and the fallbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog joins its lines with this separator, so the prefix and split checks must use the
	 * same value.
	 */
	private static final String NL = System.getProperty("line.separator");

	@Before
	public void setUp() {
		AppDriver.bindTo(AudioService.class);
		// Lookups run at once; their results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// DataSource's metadata and descriptor transform are static, so without this reset they
		// would carry into later tests.
		DataSource.reset();
	}

	@Test
	public void aBundledTracksTagsFillTheDialog() {
		// Every descriptor the retriever gets stands for the bundled track's tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
		// The key matches what the transform returns, so the tags added below are what the
		// retriever reports for any descriptor.
		DataSource bundled = DataSource.toDataSource("bundled track");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Atha Ensemble");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones of the Day");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
		Audio166160 activity = open(Audio166160.class);
		AudioItem item = find(activity, false);

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Group 6 and the item's adapter position as the item id copy the row's menu entry. True
		// shows the activity handled it.
		assertTrue(activity.onContextItemSelected(menu.add(6, indexOf(activity, item), 0, "Track info")));
		idle();

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(item.title, text(R.id.title_text));
		assertEquals("Atha Ensemble", text(R.id.artist_text));
		assertEquals("Tones of the Day", text(R.id.album_text));
		assertEquals("2022", text(R.id.year_text));
		assertEquals(item.description, text(R.id.description_text));
		assertEquals(View.GONE, view(R.id.shoutcast_heading).getVisibility());
		// The pending item is cleared once the dialog has used it.
		assertNull(activity.pendingTrackItem);
	}

	@Test
	public void aLiveStreamShowsTheServerStatusAndSongTitleEachTime() throws Exception {
		int port = freePort();
		try (RadioServer server = RadioServer.start(port)) {
			Audio166163 activity = open(Audio166163.class);
			// The live item now points at the server just started on the free port.
			AudioItem item = onPort(find(activity, true), port);
			// Two lookups in a row prove that a successful one does not stop the next.
			for (int lookup = 0; lookup < 2; lookup++) {
				activity.pendingItem = item;
				activity.showDialog(3);
				idle();

				String title = text(R.id.title_text);
				// After the title and a blank line there must be more text, which is the song
				// title from the server.
				assertTrue(title, title.startsWith(item.title + NL + NL) && title.length() > (item.title + NL + NL).length());
				String[] status = text(R.id.shoutcast_text).split(NL);
				assertEquals(5, status.length);
				assertEquals(activity.getString(R.string.metadata_status_online), status[0]);
				assertEquals(activity.getString(R.string.metadata_current_listeners, 0, 0), status[1]);
				assertEquals(activity.getString(R.string.metadata_max_listeners, 100), status[3]);
				// A lookup that worked does not count as a failed one, so the next one asks again.
				assertNull(activity.lastBadHtml);
			}
		}
	}

	@Test
	public void aFailedLookupKeepsTheUrlAndIsNotRepeated() throws Exception {
		// Nothing listens on this port yet, so the first lookup fails to connect.
		int port = freePort();
		Audio166160 activity = open(Audio166160.class);
		AudioItem item = onPort(find(activity, true), port);

		activity.pendingTrackItem = item;
		activity.showDialog(3);
		idle();

		assertEquals(item.uri, activity.lastBadHtml);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(item.title, text(R.id.title_text));
		assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());

		// Even with the server up now, the stream is not asked again.
		try (RadioServer server = RadioServer.start(port)) {
			activity.pendingTrackItem = item;
			activity.showDialog(3);
			// A null infoTask shows showDialog started no lookup for a URI already recorded as
			// failed.
			assertNull(activity.infoTask);
			idle();
			assertEquals(item.title, text(R.id.title_text));
			assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
		}
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTitleAndDescription() {
		Audio166163 activity = open(Audio166163.class);
		AudioItem bundled = find(activity, false);
		// This keeps a bundled track's title, description and type but names an asset that does
		// not exist, so opening it fails.
		AudioItem item = new AudioItem(bundled.title, bundled.description, "no_such_track.ogg", bundled.type);

		activity.pendingItem = item;
		activity.showDialog(3);
		idle();

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(item.title, text(R.id.title_text));
		assertEquals(item.description, text(R.id.description_text));
		assertEquals(View.GONE, view(R.id.artist_text).getVisibility());
		assertNull(activity.infoTask);
	}

	// The same stream on the stand-in server at another port, so tests run beside others that use 8765.
	private static AudioItem onPort(AudioItem live, int port) {
		// Only the ":8765/" part is replaced; a URI without it is returned unchanged.
		return new AudioItem(live.title, live.description, live.uri.replace(":8765/", ":" + port + "/"), live.type);
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. It is released on close, so the server binds
		// it afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static PlaylistAdapter adapter(Activity activity) {
		return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
	}

	private static AudioItem find(Activity activity, boolean live) {
		// The loop ends when getItem returns null past the last item, and fails the test if no
		// item matched.
		for (int i = 0; adapter(activity).getItem(i) != null; i++) {
			AudioItem item = adapter(activity).getItem(i);
			if (live ? item.type.isLiveStream() : item.isAsset()) {
				return item;
			}
		}
		throw new AssertionError("no such track");
	}

	private static int indexOf(Activity activity, AudioItem item) {
		int i = 0;
		// Compares by identity, so the item must be the adapter's own object, as find returns.
		while (adapter(activity).getItem(i) != item) {
			i++;
		}
		return i;
	}

	private static View view(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A missing view fails here as an assertion, not as a null or cast error later.
		assertNotNull(view);
		return view;
	}

	private static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Starts the screen and carries out the service requests it makes (its playlist's loading). */
	private static <T extends Activity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		// These run the service starts the screen asked for, then the work posted to the main
		// looper, so the playlist is filled before find reads it.
		AppDriver.startServices();
		AppDriver.idle();
		return activity;
	}

	private static void idle() {
		AppDriver.idle();
	}
}
