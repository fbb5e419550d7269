/*
 * Tests SetRingtoneService and the context-menu items of Audio166160 that lead to it or to
 * sharing. setSound puts an AudioItem, the asset folder and a ringtone type into the service's
 * intent, runs onHandleIntent directly, and then idles the main looper so the toast appears. Tests
 * then check the default sound from RingtoneManager, the MediaStore entry through assertEntry, the
 * broadcasts through lastBroadcast and the latest toast. openScreen and contextItem drive the
 * screen: they open it with its list filled and build the context menu of the first row of a given
 * track type.
 */
package com.pelvodor.atha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Asset folder of the bundled tracks, passed to the service as the item's folder.
	 */
	private static final String FOLDER = "Audio166160/playlist_638823_647135_166160";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every test runs with external storage marked as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void bundledTrackBecomesTheRingtone() throws IOException {
		// The first file listed in the folder is used, so the folder must hold at least one track.
		final String name = app.getAssets().list(FOLDER)[0];
		setSound(new AudioItem("Bundled", null, name, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

		final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertEntry(ringtone, "Bundled", Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE);
		try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
			// The stored copy must equal the asset byte for byte; read closes both streams.
			assertArrayEquals(read(app.getAssets().open(FOLDER + "/" + name)), read(copy));
		}
		assertNotNull(lastBroadcast(SetRingtoneService.ACTION_RINGTONE_SET));
		// lastBroadcast returns null when nothing matched, so this asserts that no error was sent.
		assertNull(lastBroadcast(SetRingtoneService.ACTION_ERROR));
		assertEquals(app.getString(R.string.sound_set, "Bundled", app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmSoundChangesOnlyTheAlarmDefault() throws IOException {
		final String name = app.getAssets().list(FOLDER)[0];
		// Precondition: no alarm default exists before the call.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		setSound(new AudioItem("Wake up", null, name, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

		assertEntry(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM),
				"Wake up", Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
		// Setting the alarm sound must leave the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void unreadableTrackGivesError() {
		// A name the tests expect to be absent from the asset folder, so copying fails.
		setSound(new AudioItem("Gone", null, "no_such_track.mp3", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

		final Intent error = lastBroadcast(SetRingtoneService.ACTION_ERROR);
		assertNotNull(error);
		assertTrue(error.hasCategory(Intent.CATEGORY_DEFAULT));
		final String message = error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
		// The expected prefix formats the message with an empty second argument, so any detail the
		// service appends after it still passes.
		assertTrue(message.startsWith(app.getString(R.string.unable_to_set_sound, app.getString(R.string.notification_sound), "")));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertNull(lastBroadcast(SetRingtoneService.ACTION_RINGTONE_SET));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		// A failed copy must leave no entry in the external audio table.
		try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, entries.getCount());
		}
	}

	@Test
	public void liveStreamIsRefusedWithItsToast() {
		// The permission is granted, yet no SetRingtoneService start may follow for a live stream.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final Audio166160 screen = openScreen();

		// Group 1 of the first live-stream row's context menu.
		assertTrue(screen.onContextItemSelected(contextItem(screen, AudioItem.TrackType.LIVE_STREAM, 1)));
		AppDriver.idle();

		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		// Drains the queue of started services, requiring that none of them targets
		// SetRingtoneService.
		for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
			assertFalse(SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
		}
	}

	@Test
	public void shareSendsTheChosenTracksLabel() {
		final Audio166160 screen = openScreen();
		// Group 4 of the first remote-file row's context menu.
		final MenuItem share = contextItem(screen, AudioItem.TrackType.REMOTE_FILE, 4);
		// The menu item's id is used as the adapter position of the row it was built for.
		final AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(share.getItemId());

		assertTrue(screen.onContextItemSelected(share));

		final Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// A remote track's label is its title and then its URL.
		assertEquals(item.title + " " + item.uri, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	// Opens the screen as the launcher would and lets its playlist manager fill the list.
	private Audio166160 openScreen() {
		// Media info of 1000 ms length and no prepare delay, set before the screen is built.
		AppDriver.mediaInfo(1000, 0);
		AppDriver.bindTo(AudioService.class);
		final Audio166160 screen = Robolectric.buildActivity(Audio166160.class).setup().get();
		AppDriver.idle();
		AppDriver.startServices();
		return screen;
	}

	// Long-presses the first row of the given kind and returns its context-menu item of the group.
	private MenuItem contextItem(Audio166160 screen, AudioItem.TrackType type, int group) {
		final RecyclerView list = screen.findViewById(R.id.recycler);
		final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		int index = 0;
		// Linear search for the first adapter position whose track has the given type.
		while (adapter.getItem(index).type != type) {
			index++;
		}
		// A long press builds the row's context menu this way; the first item in the group is
		// returned, or the test fails.
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getChildAt(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("No menu group " + group);
	}

	// Runs the service's work as the system would, then lets the main thread show the toast.
	private void setSound(AudioItem item, int type) {
		final Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
		// Type is one of the RingtoneManager TYPE_ constants and decides which default the service
		// changes.
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		final SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The media-store entry is a sound of the given kind in the given public folder.
	private void assertEntry(Uri entry, String title, String folder, String kindColumn) {
		// The entry must be a row of the external audio table.
		assertTrue(entry.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		final String[] columns = { MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH, kindColumn };
		try (Cursor cursor = app.getContentResolver().query(entry, columns, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(title, cursor.getString(0));
			// The relative path starts with the public folder name, for example DIRECTORY_ALARMS
			// for an alarm.
			assertTrue(cursor.getString(1).startsWith(folder));
			// The kind column, such as IS_RINGTONE, must be set to 1 for the entry.
			assertEquals(1, cursor.getInt(2));
		}
	}

	/**
	 * Reads the stream to its end in 8192-byte chunks and closes it even on failure.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				// Every broadcast with the action must be limited to this app's package.
				assertEquals(app.getPackageName(), intent.getPackage());
				found = intent;
			}
		}
		return found;
	}
}
