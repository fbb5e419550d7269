/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome by broadcast. A load reads a file through Playlist.PlaylistFile,
 * accepts it only if its timestamp is within the maximum age, and stores the result in the static
 * currentPlaylist. An expand rebuilds that playlist with tracks from string-array resources
 * through Playlist.Builder and can chain a save, so a playlist must be set by a load or
 * setCurrentPlaylist before expand or save can succeed. Every step writes a PlaylistStatus to a
 * private preferences file, which readStatus and the is... helpers read back. A cancel marks the
 * running file or builder cancelled and stops the service.
 */
package com.pelvodor.atha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// ----------------------------------------------------------------------------
public class Audio166163_PlaylistManager extends IntentService {
	//------------------------------------------------------------------------
	// Constants
	//------------------------------------------------------------------------
	
	// Intent actions		
	public static final String ACTION_LOAD = "com.pelvodor.atha.Audio166163.PlaylistManager.action.LOAD";
	/**
	 * Handled in onStartCommand on the main thread, not queued, so it can flag a load or
	 * expand already running on the worker thread.
	 */
	public static final String ACTION_CANCEL = "com.pelvodor.atha.Audio166163.PlaylistManager.action.CANCEL";
	/**
	 * Rebuilds currentPlaylist with tracks from resource arrays; with no playlist set it fails
	 * with ERROR_EXPANDING.
	 */
	public static final String ACTION_EXPAND = "com.pelvodor.atha.Audio166163.PlaylistManager.action.EXPAND";
	/**
	 * Writes currentPlaylist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = "com.pelvodor.atha.Audio166163.PlaylistManager.action.SAVE";

	// Intent extras
	public static final String EXTRA_STATUS = "com.pelvodor.atha.PlaylistManager.extra.STATUS";
	/**
	 * Extra keys have no per-class prefix, so all the playlist managers read the same keys.
	 */
	public static final String EXTRA_FILENAME = "com.pelvodor.atha.PlaylistManager.extra.FILENAME";
	/**
	 * A long; defaults to 86400000 (one day) when absent, and zero or less accepts a file of any
	 * age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvodor.atha.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Filled in on expanded and error broadcasts from the playlist's id; incoming intents do not
	 * read it.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.pelvodor.atha.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * This extra and the next three are int ids of string-array resources read during expand; an
	 * absent extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	/**
	 * The save is skipped only when the filename is the empty string; a missing filename still
	 * attempts it, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvodor.atha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent after a load that produced no playlist; EXTRA_STATUS carries the reason loadPlaylist
	 * stored, such as NOT_FOUND or STALE.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries EXTRA_STATUS and, when known, the filename or the playlist id.
	 */
	public static final String BROADCAST_ERROR = "com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The status is kept in its own preferences file so readStatus can answer from any
	 * ContextWrapper without a reference to the service instance.
	 */
	private static final String PREFS_NAME = "com.pelvodor.atha.Audio166163.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	//------------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------------
	
	// The playlist loaded or expanded by the service
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy use these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.Builder expander = null;
	private volatile boolean cancelled = false;
	
	//------------------------------------------------------------------------
	// Accessor
	//------------------------------------------------------------------------
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code seed the playlist that expand and save work on without going through a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN until a status has been written; the stored name is mapped back with
	 * valueOf, which throws IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	//------------------------------------------------------------------------
	// State machine
	//------------------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns a playlist only when the file loaded and is fresh; every other outcome returns
		// null with the reason left in status. The PlaylistFile is held in a field so
		// onStartCommand and onDestroy can mark it cancelled mid-load.
		Playlist p = null;
		this.playlistFile = new Playlist.PlaylistFile();
	
		if (this.playlistFile != null) {
			try {
				// The time is taken before loading, so age is counted from the start of the load.
				// Example: maxAge 86400000 and a file stamped 90000000 ms earlier gives STALE; a
				// timestamp later than now gives a negative age, also STALE.
				long fileTime = System.currentTimeMillis();
				this.playlistFile.load(this, filename);		
				if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
					long age = fileTime - this.playlistFile.timestamp;
					// A max age of zero or less skips the age check entirely.
					if ((maxAgeMilliSecs <= 0)
							|| ((age >= 0) && (age <= maxAgeMilliSecs))) {						
						p = this.playlistFile.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else {
					// A read that failed without an exception; a cancel is reported by the caller.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
		
	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING at once; otherwise the
	 * playlist is wrapped in a new PlaylistFile held in the field and written.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING); 		
			this.broadcastError(filename, null);
		} else {
			// Set again here because the expand path calls this directly, without ACTION_SAVE
			// having set it; onDestroy reads SAVING to leave a save in progress uncancelled.
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(p);			
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent bc = new Intent();
					bc.setAction(BROADCAST_PLAYLIST_SAVED);
					bc.addCategory(Intent.CATEGORY_DEFAULT); 
					bc.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(bc);
				} catch (IOException ex) {				
					ex.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING); 		
					this.broadcastError(filename, null);
				}
			}
		}
	}
			
	//------------------------------------------------------------------------
	// Setter
	//------------------------------------------------------------------------
	
	private void setStatus(PlaylistStatus newStatus) {
		// Keeps the field and the stored copy in step; commit, unlike apply, returns only after
		// the write, so the stored status is current before any broadcast that follows.
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(PREF_STATUS, this.status.name());
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is taken from the field, so callers call setStatus first; a null filename or id
	 * is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bc = new Intent();
		bc.setAction(BROADCAST_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT); 
		bc.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			bc.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(bc);
	}
		
	//------------------------------------------------------------------------
	// Status querying
	//------------------------------------------------------------------------
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Answers from the stored status, so it reflects the last value written even from outside this
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {		
		switch (readStatus(context)) {
			case LOADING:
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		switch (readStatus(context)) {
			case SAVING:
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}
	
	//------------------------------------------------------------------------
	// Constructor
	//------------------------------------------------------------------------

	public Audio166163_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio166163_PlaylistManager");
	}

	//------------------------------------------------------------------------
	// Android service lifecycle callbacks
	//------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	} 

	@Override
	public void onDestroy() {
		// While status is SAVING the file is left alone so a save in progress can finish;
		// otherwise a pending or running file operation is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistFile != null) 
					&& (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander.isRunning())) {
			// A pending or running expand is stopped through the builder; the cancelled flag stays
			// false on this path.
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and leaves the status unchanged.
		if (intent == null) {
			// Do nothing
		} else {
			final String action = intent.getAction();
			Playlist p;
			
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding answers true for the whole load, including
				// the filename check.
				this.setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename == null) || ("".equals(filename))) {					
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					p = this.loadPlaylist(filename, maxAge);
					
					// Checked after loading returns: the flag from onStartCommand, the file's own
					// cancelled state, or a builder left cancelled by an earlier expand in this
					// instance each turn the result into CANCELLED_LOADING and discard any
					// playlist read.
					if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (p == null) {
							Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bc.addCategory(Intent.CATEGORY_DEFAULT); 
							bc.putExtra(EXTRA_STATUS, this.status.name());
							bc.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(bc);
						} else {
							if (p != null) {
								Intent bc = new Intent();
								bc.setAction(BROADCAST_PLAYLIST_LOADED);
								bc.addCategory(Intent.CATEGORY_DEFAULT); 

								// Published before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist; status stays at FRESH
								// from loadPlaylist.
								currentPlaylist = p;

								bc.putExtra(EXTRA_FILENAME, filename);
								this.sendBroadcast(bc);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Stored before anything else so isExpanding and isSavingOrExpanding answer true
				// throughout the expand.
				this.setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so the whole expand uses one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist expandingPlaylist = currentPlaylist;
				
				if (expandingPlaylist == null) {					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					p = null;
					
					final String playlistId = expandingPlaylist.id;
					// All four ids must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an id such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);					
					final boolean saveAfterExpanding = (!"".equals(filename))
						&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before this point skips the build and is reported
					// here.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandingPlaylist.id);
					} else if (expandingPlaylist == null) {						
						p = null;						
					} else {					
						Resources r = this.getResources();
						if (r == null) {
							p = null;						
						} else {						
							// Held in the field before building so onStartCommand or onDestroy can
							// cancel it while tracks are added; it starts from the source
							// playlist's id and title.
							this.expander = new Playlist.Builder(expandingPlaylist.id, expandingPlaylist.title);
							if (this.expander == null) {
								p = null;								
							} else {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypeNames = r.getStringArray(trackTypesResId);
								
								Playlist.Builder builder = this.expander;
								// Metadata is copied from the source playlist; only the tracks
								// come from the resource arrays.
								builder.description = expandingPlaylist.description;
								builder.author = expandingPlaylist.author;
								builder.category = expandingPlaylist.category;
								builder.source = expandingPlaylist.source;
								p = builder.addTracks(files, titles, descriptions, trackTypeNames)
									.build();
							}
						}
					}
					
					if (this.cancelled) {
						// Reported as CANCELLED_EXPANDING above.
					} else if ((this.expander != null) 
							&& this.expander.isCancelled()) {
						// Reached when only the builder was cancelled, as from onDestroy, since
						// that path does not set the cancelled flag.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);				
					} else if (p == null) {						
						// Resources being unavailable or the build returning null both end as
						// ERROR_EXPANDING.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {						
						// EXPANDED is stored before the new playlist is published and announced.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bc.addCategory(Intent.CATEGORY_DEFAULT); 
							
							// Replaces the playlist that later expands and saves use.
							currentPlaylist = p;
							
							bc.putExtra(EXTRA_PLAYLIST_ID, p.id);
							this.sendBroadcast(bc);
						}
						
						// The save runs right after, on the same worker thread, so its status and
						// broadcast follow the expanded broadcast.
						if (saveAfterExpanding) {
							this.savePlaylist(p, filename);
						}
					}					
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist checks its inputs, so a failed check moves straight on
				// to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; null reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, handled by onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, before the intent is queued; a null intent
		// gives a null action.
		final String action = intent == null ? null : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			// Only ever set to true; a new service instance starts with it false.
			this.cancelled = true;
			
			if (this.playlistFile != null) {
				// Marked cancelled whatever its current state, unlike onDestroy, which checks for
				// pending or running and spares a save.
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			// Stops the service without waiting for the current intent, which runs on and sees the
			// cancel; intents still queued behind it are not handled.
			this.stopSelf();
		}
		
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
