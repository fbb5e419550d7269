/*
 * Tests how Audio166162 and its playlist manager load, expand and save a playlist, the
 * PlaylistFile JSON round trip, and Playlist's next, previous and shuffle rules. setUp creates an
 * AudioService and registers its binder so the screen's bindService connects, then starts
 * RadioServer on port 8765, whose streams the expanded list is expected to contain. open builds
 * the screen and calls serve, which takes each queued start meant for the playlist manager and
 * runs it at once through onHandleIntent. serve records each action in handled and idles the main
 * looper so the manager's broadcasts reach the screen. Tests compare handled with the expected run
 * of LOAD, EXPAND and SAVE requests.
 */
package com.pelvodor.atha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Name of the file in the app's private files that the screen's manager reads and writes.
	 */
	private static final String FILE = "Audio166162_playlist.json";
	/**
	 * Playlist id given to saveOneTrackFile, so the saved file belongs to the screen's playlist.
	 */
	private static final String ID = "Audio166162/playlist_638823_647135_166162";

	private Application app;
	private RadioServer radio;
	/** Held here: the binder keeps only a weak reference to it. */
	private AudioService service;
	/**
	 * Actions of the manager intents serve has run, in order; never cleared, so its last entry is
	 * the latest request.
	 */
	private final List<String> handled = new ArrayList<>();
	private Audio166162 screen;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioService.class).create().get();
		// The binder from onBind is registered for AudioService's component, so a bindService call
		// from the screen is answered with this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		// The stand-in radio server lists the streams of the remote playlists.
		radio = RadioServer.start(8765);
	}

	@After
	public void tearDown() throws IOException {
		// Closing the server frees port 8765 for the next test's setUp.
		radio.close();
	}

	@Test
	public void firstOpenListsTheExpandedTracksAndSavesTheFile() throws IOException {
		PlaylistAdapter adapter = open();
		// With no saved file, the screen asks the manager to load and then to expand.
		assertEquals(Arrays.asList(Audio166162_PlaylistManager.ACTION_LOAD, Audio166162_PlaylistManager.ACTION_EXPAND), handled);
		assertExpanded(adapter);
		// After the expand, readStatus reports SAVED, and the file on disk converts back to a
		// playlist with the same content as the manager's current one.
		assertEquals(PlaylistStatus.SAVED, Audio166162_PlaylistManager.readStatus(app));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		assertTrue(file.toPlaylist(app).contentEquals(Audio166162_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void aSecondOpenLoadsTheSavedFile() throws IOException {
		saveOneTrackFile();
		PlaylistAdapter adapter = open();
		// The screen saves a loaded list again (with its modes), but expands nothing.
		assertEquals(Arrays.asList(Audio166162_PlaylistManager.ACTION_LOAD, Audio166162_PlaylistManager.ACTION_SAVE), handled);
		assertEquals(1, adapter.getItemCount());
		assertEquals("Saved", adapter.getItem(0).title);

		// Refresh expands the list again.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertExpanded(serve());
		assertEquals(Audio166162_PlaylistManager.ACTION_EXPAND, handled.get(handled.size() - 1));
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsExpandedAgain() throws Exception {
		saveOneTrackFile();
		// Make the saved file two days old.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		// The timestamp is changed in the raw JSON text: 2 × 86,400,000 ms is two days, so the
		// value becomes two days earlier.
		String json = new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
		json = json.replace(String.valueOf(file.timestamp), String.valueOf(file.timestamp - 2 * 86400000L));
		Files.write(app.getFileStreamPath(FILE).toPath(), json.getBytes(StandardCharsets.UTF_8));

		// The aged file is expected to be handled like a first open: load, then expand.
		assertExpanded(open());
		assertEquals(Arrays.asList(Audio166162_PlaylistManager.ACTION_LOAD, Audio166162_PlaylistManager.ACTION_EXPAND), handled);
	}

	@Test
	public void expandWithNoPlaylistSetGivesErrorExpanding() {
		// With no current playlist, an EXPAND run directly must broadcast an error with status
		// ERROR_EXPANDING.
		Audio166160_PlaylistManager.setCurrentPlaylist(null);
		Intent intent = new Intent(Audio166160_PlaylistManager.ACTION_EXPAND);
		// onHandleIntent is called on a freshly created manager, so its work and broadcast finish
		// before the next line.
		Robolectric.buildService(Audio166160_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		Intent error = lastBroadcast();
		assertEquals(Audio166160_PlaylistManager.BROADCAST_ERROR, error.getAction());
		assertEquals("ERROR_EXPANDING", error.getStringExtra(Audio166160_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void aMissingFileGivesNotFoundAndABadOneErrorLoading() throws IOException {
		assertEquals("NOT_FOUND", loadStatus("missing.json"));
		// Mode 0 is Context.MODE_PRIVATE; the file holds text that cannot be parsed as JSON.
		try (OutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("{ not json".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("ERROR_LOADING", loadStatus("bad.json"));
	}

	@Test
	public void playlistFileSaveThenLoadGivesTheSamePlaylist() throws IOException {
		Playlist.Builder b = new Playlist.Builder("Folder/list", "Title");
		b.description = "d";
		b.author = "a";
		b.imageUrl = "http://localhost/i.png";
		b.website = "http://localhost/";
		b.category = "c";
		b.source = "s";
		b.activityClassName = "com.pelvodor.atha.Audio166160";
		b.playMode = Playlist.PlayMode.SHUFFLE;
		b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = b.addTracks(new String[] {"a.ogg", "http://localhost/r.mp3", "http://localhost/live"}, new String[] {"A", "R", "L"},
				new String[] {"da", "dr", "dl"}, new String[] {"ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();
		saved.getItem(0).artist = "Artist";
		saved.getItem(0).album = "Album";
		saved.getItem(0).year = "2021";
		// Taken before save so the stored timestamp can be bounded between this value and the time
		// after load.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(saved).save(app, "list.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "list.json");
		assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
		Playlist loaded = file.toPlaylist(app);
		// fields flattens the playlist and every track into one array, so any field lost by save
		// or load shows up as a difference.
		assertArrayEquals(fields(saved), fields(loaded));
		assertTrue(loaded.isSamePlaylist(saved));
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		Playlist p = threeTracks();
		p.repeatMode = Playlist.RepeatMode.OFF;
		// Under OFF, neither end wraps: the moves return false and the index does not change.
		p.setCurrentIndex(2);
		assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.moveToPrevious());
		assertEquals(0, p.getCurrentIndex());

		// Under ALL_TRACKS both ends wrap: previous from 0 gives 2 and next from 2 gives 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.moveToPrevious());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());

		// Under ONE_TRACK, a COMPLETED advance repeats track 2, while a MANUAL advance still wraps
		// from 2 to 0.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(2);
		assertTrue(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsEveryTrackOnce() {
		Playlist p = threeTracks();
		p.playMode = Playlist.PlayMode.SHUFFLE;
		p.setCurrentIndex(1);
		p.shuffle();
		// The starting track counts as played. The loop ends once moveToNext returns false, and
		// add fails on any index seen twice, so three entries means each track came once.
		Set<Integer> played = new HashSet<>(Arrays.asList(1));
		while (p.moveToNext(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(3, played.size());
	}

	private Playlist threeTracks() {
		return new Playlist.Builder("T/t", "T").addTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
				new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"}).build();
	}

	private void saveOneTrackFile() throws IOException {
		// A one-track list with the title "Saved" under ID, written to FILE as the screen's saved
		// playlist.
		Playlist p = new Playlist.Builder(ID, "T").addTracks(new String[] {"first_light.ogg"}, new String[] {"Saved"}, new String[] {""},
				new String[] {"ASSET"}).build();
		new Playlist.PlaylistFile(p).save(app, FILE);
	}

	private static void assertExpanded(PlaylistAdapter adapter) {
		// The expanded list holds six tracks: the first is bundled, and the sixth is a live stream
		// on the local server at port 8765.
		assertEquals(6, adapter.getItemCount());
		AudioItem stream = adapter.getItem(5);
		assertEquals("http://localhost:8765/live/jazz_two", stream.uri);
		assertTrue(stream.type.isLiveStream());
		assertTrue(adapter.getItem(0).isAsset());
	}

	/** Opens Audio166162 and carries out the requests it sends its playlist manager. */
	private PlaylistAdapter open() {
		screen = Robolectric.buildActivity(Audio166162.class).setup().get();
		return serve();
	}

	private PlaylistAdapter serve() {
		idle();
		Intent intent;
		// getNextStartedService removes each intent it returns, and the loop runs until the queue
		// is empty. Requests queued while an earlier one was being handled are therefore served
		// too, and starts meant for other services are dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (Audio166162_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
				handled.add(intent.getAction());
				Robolectric.buildService(Audio166162_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
				// Idling after each request lets the screen react to the manager's broadcasts,
				// which may queue the next request.
				idle();
			}
		}
		// The adapter of the screen's list, filled by the requests just served.
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private String loadStatus(String filename) {
		// Runs LOAD on Audio166160's manager for the given file and returns the status of the
		// not-loaded broadcast, which must be the last broadcast sent.
		Intent intent = new Intent(Audio166160_PlaylistManager.ACTION_LOAD).putExtra(Audio166160_PlaylistManager.EXTRA_FILENAME, filename);
		Robolectric.buildService(Audio166160_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		Intent notLoaded = lastBroadcast();
		assertEquals(Audio166160_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, notLoaded.getAction());
		return notLoaded.getStringExtra(Audio166160_PlaylistManager.EXTRA_STATUS);
	}

	private Intent lastBroadcast() {
		// The latest broadcast of any action, without filtering.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static String[] fields(Playlist p) {
		// Playlist fields come first and then seven fields per track, so two arrays line up only
		// if the track counts match.
		List<String> f = new ArrayList<>(Arrays.asList(p.id, p.title, p.description, p.author, p.imageUrl, p.website, p.category, p.source,
				p.folder, p.className, p.playMode.name(), p.repeatMode.name()));
		for (int i = 0; i < p.size(); i++) {
			AudioItem t = p.getItem(i);
			f.addAll(Arrays.asList(t.title, t.description, t.uri, t.type.name(), t.artist, t.album, t.year));
		}
		return f.toArray(new String[0]);
	}

	private static void idle() {
		// Runs everything posted to the main looper up to now.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
