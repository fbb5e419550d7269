package com.pelvodor.atha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio166160 helper IntentService, PlaylistManager manages importing, exporting, and expanding playlists. It keeps the
 * current playlist as a global variable to ease its use.
 * <p>
 * PlaylistManager uses the following actions: <br>
 * - {@link #ACTION_LOAD LOAD} loads a playlist. <br>
 * - {@link #ACTION_SAVE SAVE} saves a playlist. <br>
 * - {@link #ACTION_EXPAND EXPAND} expands a playlist. <br>
 * <p>
 * The order of action is LOAD, then EXPAND to fill out a playlist, then SAVE. All processes are
 * interruptible, allowing {@link #ACTION_CANCEL CANCEL} to be called. EXPAND is not
 * called from within LOAD. Each action must be explicitly called.
 * <p>
 * Note that PlaylistManager keeps the current playlist in RAM. After loading a playlist, it can be immediately
 * expanded.
 * <p>
 * PlaylistManager writes the status of the playlist processor to the shared preferences file
 * com.pelvodor.atha.Audio166160.PlaylistManager following each operation.
 */
public class Audio166160_PlaylistManager extends IntentService {
	/** Current playlist. */
	private static Playlist currentPlaylist;

	/** Playlist file loader/saver. */
	private volatile Playlist.PlaylistFile playlistFile;

	/** Playlist expander. */
	private volatile Playlist.Builder expander;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory status read by onDestroy and by error broadcasts; setStatus also stores it in
	 * preferences.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Default constructor that executes within its own worker thread.
	 */
	public Audio166160_PlaylistManager() {
		super("Audio166160_PlaylistManager");

		// Only the in-memory status; the stored preference is written on the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Getter for the current playlist.
	 * 
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// Static and shared with the rest of the process; it is null until a load succeeds.
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from disk.
	 * 
	 * @param filename
	 *            file to load.
	 * @param maxMillisecs
	 *            maximum age for a cached file.
	 * @return loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxMillisecs) {
		Playlist list = null;

		// Create new file loader.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Get current time, in ms.
				long now = System.currentTimeMillis();

				// Load file and create Playlist.
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// See if maximum age requires. Carefully consider negative case, which may occur if
					// the current clock was stepped backwards.
					long delta = now - playlistFile.timestamp;
					// maxMillisecs of zero or less turns the age check off. A negative delta
					// counts as stale.
					if (maxMillisecs <= 0 || (delta >= 0 && delta <= maxMillisecs)) {
						// Create the list.
						list = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// At this point, cached playlist exceeds our maximum age.
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					// A read that failed without an exception; a cancel is reported by the caller.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and key must match those used in setStatus, or every read returns UNKNOWN.
		SharedPreferences p = ctx.getSharedPreferences("com.pelvodor.atha.Audio166160.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches an
				// enum constant.
				status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Setter for the current playlist.
	 * 
	 * @param p
	 *            the currentPlaylist to set.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Audio166160_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * Saves a playlist to disk.
	 * 
	 * @param list
	 *            playlist to save.
	 * @param filename
	 *            file to save the playlist to.
	 */
	private void savePlaylist(Playlist list, String filename) {
		// Null or empty input is rejected with an error broadcast and no file is touched.
		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// With SAVING set, onDestroy leaves the file alone, so the save is not cut short.
		setStatus(PlaylistStatus.SAVING);

		// Create new file saver.
		playlistFile = new Playlist.PlaylistFile(list);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);

				// Indicate the playlist was saved.
				setStatus(PlaylistStatus.SAVED);

				// Build an Intent to launch our saved broadcast action with.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				// Launch the broadcast tell the world the playlist's been
				// saved.
				this.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after an IOException; a successful save has already returned.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the Playlist status.
	 * 
	 * @param status
	 *            PlaylistStatus constant.
	 */
	private void setStatus(PlaylistStatus status) {
		// Remember the status.
		this.status = status;

		// Write the status to the preferences file.
		SharedPreferences p = this.getSharedPreferences("com.pelvodor.atha.Audio166160.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so another process reading the status right after
				// sees the new value.
				e.commit();
			}
		}
	}

	/**
	 * Broadcast an error requiring handling from your app.
	 * 
	 * @param filename
	 *            filename requiring attention, or null.
	 * @param playlistId
	 *            playlist ID requiring attention, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		// Build an Intent and launch our error broadcast action.
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status already set, so setStatus must run before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Launch the broadcast.
		this.sendBroadcast(intent);
	}

	/**
	 * These checks read the stored status, so they work from any component without binding to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus result = readStatus(ctx);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus result = readStatus(ctx);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Stop any file processing, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Determine what action/request to perform.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get all of the passed extras and load the specified playlist
				// file.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours.
				long maxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// Attempt to load the passed playlist.
					Playlist p = loadPlaylist(filename, maxMillisecs);

					// Let's determine if we finished or were cancelled.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							// Loaded. Build an Intent to launch our broadcast
							// action with.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load; a failed
							// load keeps the old one.
							currentPlaylist = p;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);

							// Launch the broadcast that we loaded the shown
							// playlist.
							this.sendBroadcast(loadedIntent);
						} else {
							// Not loaded.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist set, for example STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							// Launch the broadcast indicating the file cannot
							// be loaded.
							this.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Action: Expand the current playlist.
				setStatus(PlaylistStatus.EXPANDING);

				// Save the current playlist information.
				Playlist listToExpand = currentPlaylist;
				if (listToExpand != null) {
					// Grab the resource IDs so we create proper arrays.
					final String listId = listToExpand.id;
					// Resource ids default to 0 when missing; getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns save-after-expanding off. A missing filename is null
					// and does not, so the save then fails with an error.
					final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listToExpand.id);
						listToExpand = null;
					} else {
						if (listToExpand != null) {
							// Now build the playlist.
							Resources res = this.getResources();
							if (res != null) {
								expander = new Playlist.Builder(listToExpand.id, listToExpand.title);
								if (expander != null) {
									// Finally: Expand the playlist.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									Playlist.Builder builder = expander;
									builder.description = listToExpand.description;
									builder.imageUrl = listToExpand.imageUrl;
									builder.author = listToExpand.author;
									builder.website = listToExpand.website;
									listToExpand = builder.addTracks(files, titles, descriptions, trackTypes).build();
								} else {
									listToExpand = null;
								}
							} else {
								listToExpand = null;
							}
						} else {
							listToExpand = null;
						}
					}

					// Let's determine if our expansion worked.
					if (cancelled) {
						// Reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					} else if (listToExpand != null) {
						// Expansion complete.
						setStatus(PlaylistStatus.EXPANDED);
						if (listToExpand != null) {
							// Build an Intent to launch our broadcast action
							// with.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = listToExpand;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, listToExpand.id);

							// Launch the broadcast that we created the shown
							// list.
							this.sendBroadcast(expandedIntent);
						}
						// Saving runs on this worker thread after the EXPANDED broadcast is sent.
						if (saveAfterExpanding) {
							savePlaylist(listToExpand, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Action: Save the current playlist.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever list is current; with none, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Action: Cancel is handled in onStartCommand().
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
			// worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Shutdown any file processing.
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				// Shutdown any expansion processing.
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super and queued, and it does nothing in
				// onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Request load/save a playlist. The filename is passed with the extra EXTRA_FILENAME.
	 * 
	 * @see Intent
	 * @see Intent#putExtra(String, String)
	 */
	public static final String ACTION_LOAD = "com.pelvodor.atha.Audio166160.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.pelvodor.atha.Audio166160.PlaylistManager.action.SAVE";

	/**
	 * Request expand a playlist. The resource at EXTRA_FILES_RES_ID is utilized to expand the current playlist.
	 * <p>
	 * Note that the current playlist must have been loaded with ACTION_LOAD prior to making this request.
	 * 
	 * @see Intent
	 * @see Intent#putExtra(String, String)
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_FILENAME
	 */
	public static final String ACTION_EXPAND = "com.pelvodor.atha.Audio166160.PlaylistManager.action.EXPAND";

	/**
	 * Request that the current thread stop.
	 */
	public static final String ACTION_CANCEL = "com.pelvodor.atha.Audio166160.PlaylistManager.action.CANCEL";

	/**
	 * Playlist load complete. Intent contains the playlist's filename.
	 * 
	 * @see Intent
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Playlist could not be loaded. Intent contains the status and the playlist's filename.
	 * 
	 * @see Intent
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Playlist expansion complete. Intent contains the expanded playlist's ID.
	 * 
	 * @see Intent
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Saving a playlist complete. Intent contains the filename the playlist was saved to.
	 * 
	 * @see Intent
	 * @see #EXTRA_FILENAME
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Problem detected. Intent contains the status and, if known, the filename or playlist ID.
	 * 
	 * @see Intent
	 */
	public static final String BROADCAST_ERROR = "com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra used to load the correct file resources for the selected playlist.
	 * 
	 * @see Intent
	 * @see Intent#putExtra(String, int)
	 */
	public static final String EXTRA_FILES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The extra used to load the correct titles for the selected playlist.
	 * 
	 * @see Intent
	 * @see Intent#putExtra(String, int)
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The extra used to load the correct descriptions for the selected playlist.
	 * 
	 * @see Intent
	 * @see Intent#putExtra(String, int)
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The extra used to load the correct track types for the selected playlist.
	 * 
	 * @see Intent
	 * @see Intent#putExtra(String, int)
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The extra used to set the current filename for the loaded playlist.
	 * 
	 * @see Intent
	 * @see Intent#putExtra(String, String)
	 */
	public static final String EXTRA_FILENAME = "com.pelvodor.atha.PlaylistManager.extra.FILENAME";

	/**
	 * The extra used to identify a maximum age for the playlist file, in milliseconds. Defaults to 24 hours.
	 * <p>
	 * If the playlist is older than allowed, the file will not be used.
	 * 
	 * @see Intent
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvodor.atha.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Save the playlist expanded into EXTRA_FILENAME.
	 * 
	 * @see Intent
	 * @see Intent#putExtra(String, String)
	 * @see #EXTRA_FILENAME
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvodor.atha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * And the current status.
	 * 
	 * @see Intent
	 * @see Intent#getStringExtra(String)
	 * @see PlaylistStatus#name()
	 */
	public static final String EXTRA_STATUS = "com.pelvodor.atha.PlaylistManager.extra.STATUS";

	/**
	 * The extra used to pass the current playlist ID.
	 * 
	 * @see Intent
	 * @see Intent#putExtra(String, String)
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.pelvodor.atha.PlaylistManager.extra.PLAYLIST_ID";
}
