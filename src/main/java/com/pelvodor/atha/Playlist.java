package com.pelvodor.atha;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index, a play mode and a repeat mode.
 * <p>
 * The id names the logical list: it is the asset folder the screen gives its builder
 * ("AudioNNNNNN/playlist_..."), so a list built on a screen, expanded by a manager or loaded from
 * a file compare as the same list, and the folder of asset tracks can be derived from it.
 * <p>
 * Playlists are shared between a screen and the audio service without locks, so they are only
 * touched on the main thread (see {@link #checkState()}); managers build new instances on their
 * worker thread and hand them over through their static slot.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum PlayMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * OFF: no next or previous at the ends of the play order. ALL_TRACKS: the ends wrap round.
	 * ONE_TRACK: a track that COMPLETED plays again; a MANUAL step moves and wraps as with
	 * ALL_TRACKS, since the listener asked to leave the track and repeating is on.
	 */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String website;
	public String category;
	public String source;
	/** Asset folder that asset track uris are relative to. */
	public String folder;
	public String className;
	public PlayMode playMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** Play order under SHUFFLE, made by shuffle(); null until then. */
	private int[] shuffleOrder;

	private Playlist(Builder b) {
		id = b.id != null ? b.id : b.assetPath;
		title = b.title;
		folder = b.assetPath != null ? b.assetPath : id;
		className = b.activityClassName;
		description = b.description;
		author = b.author;
		imageUrl = b.imageUrl;
		website = b.website;
		category = b.category;
		source = b.source;
		playMode = b.playMode;
		repeatMode = b.repeatMode;
		items = new ArrayList<>(b.items);
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Sets the current index; an index out of range leaves no current track (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Index of this very item object, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the current index to the next track of the play order.
	 * 
	 * @return false if there is no next track (repeat OFF at the end, or an empty list).
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	/**
	 * Moves the current index to the previous track of the play order.
	 * 
	 * @return false if there is no previous track (repeat OFF at the start, or an empty list).
	 */
	public boolean moveToPrevious() {
		return step(-1);
	}

	private boolean step(int delta) {
		int[] order = playOrder();
		if (order.length == 0) {
			return false;
		}
		int position = -1;
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				position = i;
			}
		}
		if (position == -1) {
			// No current track yet: start at the beginning of the play order.
			currentIndex = order[0];
			return true;
		}
		int next = position + delta;
		if (next < 0 || next >= order.length) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = (next + order.length) % order.length;
		}
		currentIndex = order[next];
		return true;
	}

	private int[] playOrder() {
		if (playMode == PlayMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/**
	 * Makes a new random play order holding every track once, starting with the current track so
	 * that the following ones are all still to come.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	/** True if the other instance is the same logical list (same id); false for null. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** True if the other object is the same logical list with the same tracks in the same order. */
	public boolean contentEquals(Object other) {
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		Playlist list = (Playlist) other;
		if (list.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameAs(list.items.get(i)) || items.get(i).type != list.items.get(i).type) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Playlists are shared by the screens and the audio service without locks; they may only be
	 * changed on the main thread.
	 */
	public static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are shared on the main thread only");
		}
	}

	/**
	 * True if the track arrays hold a remote playlist entry, which must be expanded on a worker
	 * thread.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.REMOTE_PLAYLIST.name().equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four parallel track arrays. A REMOTE_PLAYLIST entry is fetched
	 * over HTTP and becomes the live streams it lists, so addTracks with such an entry must run on
	 * a worker thread; cancel() may be called from another thread.
	 */
	public static class Builder {
		private enum State {
			PENDING, RUNNING, DONE, CANCELLED
		}

		public String assetPath;
		public String activityClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlayMode playMode = PlayMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String imageUrl;
		public String website;
		public String category;
		public String source;

		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;
		private boolean failed;

		/** For screens: the id is taken from assetPath at build time, the title from the screen. */
		public Builder(Context context) {
			this(null, context instanceof Activity && ((Activity) context).getTitle() != null ? ((Activity) context).getTitle().toString() : null);
		}

		/** For managers: the id is also the asset folder. */
		public Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public Builder addTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
		}

		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled() && !failed; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
				if (type == AudioItem.TrackType.REMOTE_PLAYLIST) {
					try {
						addStreams(files[i], titles[i], descriptions[i]);
					} catch (IOException e) {
						Log.w(TAG, "Cannot expand " + files[i], e);
						failed = true;
					}
				} else {
					items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				}
			}
			return this;
		}

		/** Fetches an .m3u or .pls file and adds each stream it lists. */
		private void addStreams(String playlistUrl, String entryTitle, String entryDescription) throws IOException {
			URL base = new URL(playlistUrl);
			List<String> lines = new ArrayList<>();
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			connection = conn;
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + playlistUrl);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
					line = line.trim();
					if (line.length() > 0) {
						lines.add(line);
					}
				}
			} finally {
				connection = null;
				conn.disconnect();
			}
			if (isCancelled()) {
				return;
			}
			int before = items.size();
			if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
				// PLS: FileN=url, TitleN=title.
				Map<Integer, String> urls = new TreeMap<>();
				Map<Integer, String> names = new TreeMap<>();
				for (String line : lines) {
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase() : "";
					try {
						if (key.startsWith("file")) {
							urls.put(Integer.parseInt(key.substring(4)), line.substring(eq + 1).trim());
						} else if (key.startsWith("title")) {
							names.put(Integer.parseInt(key.substring(5)), line.substring(eq + 1).trim());
						}
					} catch (NumberFormatException e) {
						// Not a numbered entry (e.g. NumberOfEntries); skip it.
					}
				}
				for (Map.Entry<Integer, String> entry : urls.entrySet()) {
					addStream(base, entry.getValue(), names.get(entry.getKey()), entryTitle, entryDescription);
				}
			} else {
				// M3U: plain url lines, each optionally preceded by "#EXTINF:length,title".
				String streamTitle = null;
				for (String line : lines) {
					if (line.startsWith("#EXTINF")) {
						int comma = line.indexOf(',');
						streamTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (!line.startsWith("#")) {
						addStream(base, line, streamTitle, entryTitle, entryDescription);
						streamTitle = null;
					}
				}
			}
			if (items.size() == before) {
				throw new IOException("No streams listed in " + playlistUrl);
			}
		}

		private void addStream(URL base, String location, String streamTitle, String entryTitle, String entryDescription) throws IOException {
			String streamUri = new URL(base, location).toString();
			String name = streamTitle != null && streamTitle.length() > 0 ? streamTitle : entryTitle;
			items.add(new AudioItem(name, entryDescription, streamUri, AudioItem.TrackType.LIVE_STREAM));
		}

		/**
		 * @return the playlist, or null if a remote playlist entry could not be expanded.
		 */
		public Playlist build() {
			if (state != State.CANCELLED) {
				state = State.DONE;
			}
			return failed ? null : new Playlist(this);
		}

		public void cancel() {
			state = State.CANCELLED;
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * A playlist stored as JSON in the app's files folder. timestamp is the time of the last save.
	 * load and save run on a manager's worker thread; state may be set to CANCELLED from another.
	 */
	public static class PlaylistFile {
		public enum FileState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile FileState state = FileState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException
		 *             if there is no such file.
		 * @throws IOException
		 *             if it cannot be read or is not a playlist file.
		 */
		public void load(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Builder b = new Builder(text(json, "id"), text(json, "title"));
				b.assetPath = text(json, "folder");
				b.activityClassName = text(json, "className");
				b.description = text(json, "description");
				b.author = text(json, "author");
				b.imageUrl = text(json, "imageUrl");
				b.website = text(json, "website");
				b.category = text(json, "category");
				b.source = text(json, "source");
				b.playMode = PlayMode.valueOf(json.getString("playMode"));
				b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(text(t, "title"), text(t, "description"), text(t, "uri"), AudioItem.TrackType.valueOf(t.getString("type")));
					item.artist = text(t, "artist");
					item.album = text(t, "album");
					item.year = text(t, "year");
					b.items.add(item);
				}
				timestamp = json.getLong("timestamp");
				playlist = b.build();
				finish(FileState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				finish(FileState.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				finish(FileState.FAILED);
				throw e;
			}
		}

		/** Writes the playlist, stamping it with the current time. */
		public void save(Context context, String filename) throws IOException {
			if (!start()) {
				throw new InterruptedIOException("Save cancelled: " + filename);
			}
			try {
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", now);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("website", playlist.website);
				json.put("category", playlist.category);
				json.put("source", playlist.source);
				json.put("folder", playlist.folder);
				json.put("className", playlist.className);
				json.put("playMode", playlist.playMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject t = new JSONObject();
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("uri", item.uri);
					t.put("type", item.type.name());
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					tracks.put(t);
				}
				json.put("items", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				timestamp = now;
				finish(FileState.DONE);
			} catch (JSONException e) {
				finish(FileState.FAILED);
				throw new IOException("Cannot write playlist file: " + filename, e);
			} catch (IOException e) {
				finish(FileState.FAILED);
				throw e;
			}
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		private static String text(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}

		private boolean start() {
			if (state == FileState.CANCELLED) {
				return false;
			}
			state = FileState.RUNNING;
			return true;
		}

		private void finish(FileState end) {
			if (state != FileState.CANCELLED) {
				state = end;
			}
		}

		public boolean isPending() {
			return state == FileState.PENDING;
		}

		public boolean isRunning() {
			return state == FileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == FileState.FAILED;
		}
	}
}
