package com.pelvodor.atha;

import static com.pelvodor.atha.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Audio166162_PlaylistManager extends IntentService {
	// Requests
	/**
	 * Load a playlist.
	 */
	public static final String ACTION_LOAD = "com.pelvodor.atha.Audio166162.PlaylistManager.action.LOAD";
	
	/**
	 * Expand a playlist.
	 */
	public static final String ACTION_EXPAND = "com.pelvodor.atha.Audio166162.PlaylistManager.action.EXPAND";
	
	/**
	 * Save a playlist.
	 */
	public static final String ACTION_SAVE = "com.pelvodor.atha.Audio166162.PlaylistManager.action.SAVE";
	
	// Thread cancel signals
	/**
	 * Cancel an in-progress load, expansion or save operation.
	 */
	public static final String ACTION_CANCEL = "com.pelvodor.atha.Audio166162.PlaylistManager.action.CANCEL";
	
	// Intent broadcasts
	/**
	 * Playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Playlist couldn't be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Playlist is saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Error broadcast
	public static final String BROADCAST_ERROR = "com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.ERROR";
	
	// Extras
	/**
	 * The filename of the playlist to be loaded or saved.
	 */
	public static final String EXTRA_FILENAME = "com.pelvodor.atha.PlaylistManager.extra.FILENAME";
	
	/**
	 * Maximum age - in milliseconds - of a playlist file before it is treated
	 * as stale when loading.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvodor.atha.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * If this extra is true after expanding a playlist, it is immediately
	 * saved, using the filename specified in EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvodor.atha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Resources for expanding playlist information.
	 * All four resource ids default to 0 when absent and are passed straight to getStringArray
	 * during expansion.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Playlist id, sent with expansion and error broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.pelvodor.atha.PlaylistManager.extra.PLAYLIST_ID";
	
	// Status, sent with error and not-loaded broadcasts
	public static final String EXTRA_STATUS = "com.pelvodor.atha.PlaylistManager.extra.STATUS";
	
	// Current loaded playlist, if any
	private static Playlist currentPlaylist = null;
	
	// Current thread playlist file and/or expander, if any
	private volatile Playlist.PlaylistFile playlistFile = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.Builder expander = null;
	
	// Current thread status
	private volatile PlaylistStatus status = UNKNOWN;
	
	// Thread cancel signals
	private volatile boolean cancelled = false;
	
	public Audio166162_PlaylistManager() {
		super("Audio166162_PlaylistManager");
	}
	
	/**
	 * Retrieves the currently loaded playlist, null if none is loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The status is read from the preferences file that setStatus writes, so it survives the
		// service being stopped; UNKNOWN is returned if nothing was stored.
		PlaylistStatus currentStatus = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelvodor.atha.Audio166162.PlaylistManager",
															   Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text is not a PlaylistStatus name.
			currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
																   UNKNOWN.name()));
		}
		return currentStatus;
	}
	
	/**
	 * Sets the currently loaded playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns true if the playlist manager reports that an expansion is
	 * currently underway.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}
	
	/**
	 * Returns true if the playlist manager reports that it is actively loading
	 * or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == LOADING || currentStatus == EXPANDING;
	}
	
	/**
	 * Returns true if the playlist manager reports that it is actively saving
	 * or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == SAVING || currentStatus == EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// if destroying an existing load or expansion thread, cancel it
		if (status != SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		String action = null;
		// Intents that are null or carry no action are ignored.
		if (workIntent != null && (action = workIntent.getAction()) != null) {
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// The maximum age defaults to 86400000 ms, which is 24 hours.
				long audioFilesMaxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																		 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename,
								   null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename,
														   audioFilesMaxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename,
									   null);
					} else if (loadedPlaylist == null) {
						// playlist could not be loaded
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS,
										status.name());
						intent.putExtra(EXTRA_FILENAME,
										filename);
						sendBroadcast(intent);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes current only on success; a failed load
							// keeps the previous one.
							currentPlaylist = loadedPlaylist;
							intent.putExtra(EXTRA_FILENAME,
											filename);
							sendBroadcast(intent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// get the playlistId first to send back with any error broadcasts
					String playlistIdOnError = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
																		   false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null,
									   sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Builder(sourcePlaylist.id,
															sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.category = sourcePlaylist.category;
								expandedPlaylist = expander.addTracks(files,
																   titles,
																   descriptions,
																   trackTypes)
																   .build();
							}
						}
					}
					// Cancellation wins over a null result, so a cancelled expansion reports
					// CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (cancelled) {
						// Reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null,
									   playlistIdOnError);
					} else if (expandedPlaylist == null) {
						setStatus(ERROR_EXPANDING);
						broadcastError(null,
									   playlistIdOnError);
					} else if (expandedPlaylist != null) {
						setStatus(EXPANDED);
						if (expandedPlaylist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before any save, so a failed save still
							// leaves the expanded playlist in place.
							currentPlaylist = expandedPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
							sendBroadcast(intent);
							// saving after expanding should only occur if the
							// playlist was expanded successfully
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist,
											 filename);
							}
						}
					}
				} else {
					// Expansion needs a playlist already loaded; without one only an error with no
					// id is broadcast.
					setStatus(ERROR_EXPANDING);
					broadcastError(null,
								   null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				savePlaylist(currentPlaylist,
							 workIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, 
							  int flags, 
							  int startId) {
		if (intent != null) {
			// cancel requests are handled here so they take effect while
			// another intent is still being handled
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set on the main thread and stays true for this instance, so later
				// loads or expansions handled by it also report as cancelled.
				cancelled = true;
				if (playlistFile != null) {
					// signal the playlist file to stop
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf comes after the signals, so the running work sees the cancel before
				// onDestroy runs.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,
									flags,
									startId);
	}
	
	/**
	 * Loads and parses the playlist file with the given filename.
	 * 
	 * Returns null if the file can't be read or is older than the given
	 * maximum age - in milliseconds - when that age is positive.
	 */
	private Playlist loadPlaylist(String filename,
								  long audioFilesMaxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			// The time is taken before reading, so a slow read does not make the file look older.
			long now = System.currentTimeMillis();
			try {
				playlistFile.load(this,
								  filename);
				if (!playlistFile.isCancelled() &&
					!playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// a 24 h limit, a file 25 h old is stale, one 1 h old is fresh. A limit of 0
					// or less disables the check.
					boolean isStale = audioFilesMaxAge > 0 &&
									  (age < 0 ||
									   age > audioFilesMaxAge);
					if (isStale) {
						// the playlist file is older than the allowed age
						setStatus(STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(FRESH);
					}
				} else {
					// A read that failed without an exception; a cancel is reported by the caller.
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the playlist to the file with the given filename.
	 */
	private void savePlaylist(Playlist playlist,
							  String filename) {
		// Null or empty input sets ERROR_SAVING and broadcasts an error without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename,
						   null);
		} else {
			setStatus(SAVING);
			// The playlistFile field is reused for writing, which onDestroy tells apart by the SAVING
			// status.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this,
									  filename);
					setStatus(SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME,
									filename);
					sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename,
								   null);
				}
			}
		}
	}
	
	/**
	 * Updates the current status as well as persistent storage.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the preferences write, so broadcasts sent right after carry the
		// new status.
		status = newStatus;
		final SharedPreferences sharedPrefs = getSharedPreferences("com.pelvodor.atha.Audio166162.PlaylistManager",
																   Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS",
								 newStatus.name());
				// commit writes synchronously, so the status is stored before the next step on
				// this worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends out a general error broadcast. Relevant properties (filename,
	 * playlist id) should be passed in and included.
	 * 
	 * The error broadcast carries the current status.
	 */
	private void broadcastError(String filename,
								String playlistId) {
		// error broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status, and the filename and playlist id only when
		// they are not null.
		intent.putExtra(EXTRA_STATUS,
						status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,
							filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,
							playlistId);
		}
		sendBroadcast(intent);
	}
}
