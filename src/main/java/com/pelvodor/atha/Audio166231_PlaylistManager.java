/*
 * Accepts load, expand, save and cancel intents, and handles all but cancel in arrival order on
 * one background thread. Load checks a stored playlist file against a maximum age and, if it is
 * fresh, makes it the static current playlist; expand builds a new playlist from that one's
 * metadata plus four string-array resources; save writes the current playlist out. Each step
 * records a PlaylistStatus both in a field and in a private preferences file, and announces its
 * result with a broadcast whose error form carries that status. A cancel reaches the running work
 * through onStartCommand on the main thread and then stops the service.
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

/**
 * Same workflow as the other playlist managers, but its actions, broadcasts and preferences file
 * are separate, while its extra keys are shared.
 */
public class Audio166231_PlaylistManager extends IntentService {
	/**
	 * Reads a playlist file and, if it is fresh, makes it the current playlist.
	 */
	public static final String ACTION_LOAD = "com.pelvodor.atha.Audio166231.PlaylistManager.action.LOAD";
	/**
	 * Acted on in onStartCommand; onHandleIntent ignores it when it is later dequeued.
	 */
	public static final String ACTION_CANCEL = "com.pelvodor.atha.Audio166231.PlaylistManager.action.CANCEL";
	/**
	 * Needs a current playlist, from a load or setCurrentPlaylist, or it reports ERROR_EXPANDING.
	 */
	public static final String ACTION_EXPAND = "com.pelvodor.atha.Audio166231.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.pelvodor.atha.Audio166231.PlaylistManager.action.SAVE";

	/**
	 * The extra keys match the other managers' keys exactly, so one intent builder can fill extras
	 * for any of them.
	 */
	public static final String EXTRA_STATUS = "com.pelvodor.atha.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.pelvodor.atha.PlaylistManager.extra.FILENAME";
	/**
	 * A missing value means 86400000 ms (one day); zero or a negative value turns the age check
	 * off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvodor.atha.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.pelvodor.atha.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * This key and the three below give string-array resource ids; absent ones read as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvodor.atha.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	/**
	 * Ignored when the filename is the empty string; with the filename missing, the save is still
	 * attempted and ends in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvodor.atha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelvodor.atha.Audio166231.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvodor.atha.Audio166231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelvodor.atha.Audio166231.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Its EXTRA_STATUS holds the reason the load gave no playlist, for example NOT_FOUND or STALE.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvodor.atha.Audio166231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.pelvodor.atha.Audio166231.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Holds the last status where readStatus can find it from any context.
	 */
	private static final String PREFS_NAME = "com.pelvodor.atha.Audio166231.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so every instance of this class shares it; it is separate from the other managers'
	 * playlists.
	 */
	private static Playlist currentPlaylist = null;	
	/**
	 * These four are shared between the main thread (onStartCommand, onDestroy) and the worker
	 * thread (onHandleIntent), hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.Builder expander = null;
	private volatile boolean cancelled = false;
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Allows a playlist to be supplied for expand or save without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * UNKNOWN until the first write; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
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
	
	/**
	 * Yields a playlist only for a fresh, fully loaded file and null otherwise, leaving the cause
	 * in status; the file object sits in a field so it can be cancelled from the main thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;
		this.playlistFile = new Playlist.PlaylistFile();
	
		if (this.playlistFile != null) {
			try {
				// Age is measured from before the read. Example: with maxAge 86400000, a file
				// written 3600000 ms earlier is FRESH, and one written 100000000 ms earlier is
				// STALE.
				long fileTime = System.currentTimeMillis();
				this.playlistFile.load(this, filename);		
				if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
					long age = fileTime - this.playlistFile.timestamp;
					// Also STALE when the file's timestamp lies in the future, since age is then
					// negative.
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
				// This catch must stay before the IOException one to keep NOT_FOUND distinct.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
		
	/**
	 * Fails with ERROR_SAVING on a null playlist or a null or empty filename; otherwise wraps the
	 * playlist in a new PlaylistFile and writes it.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING); 		
			this.broadcastError(filename, null);
		} else {
			// Needed when called from the expand path; SAVING also makes onDestroy leave the file
			// running.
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
			
	/**
	 * Writes synchronously with commit, so the stored status is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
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
	 * Relies on status already holding the outcome; null arguments are simply omitted from the
	 * intent.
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
		
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both answers come from the stored status, not from the field.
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

	/**
	 * Names the worker thread.
	 */
	public Audio166231_PlaylistManager() {
		super("Audio166231_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Any file operation other than a save is marked cancelled if it is still pending or
		// running.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistFile != null) 
					&& (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander.isRunning())) {
			// A cancel through the builder here does not set the cancelled flag; the expand path
			// checks the builder separately.
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Nothing is done and the status is untouched.
		if (intent == null) {
			// Do nothing
		} else {
			final String action = intent.getAction();
			Playlist p;
			
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename check, so pollers see LOADING from the start.
				this.setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename == null) || ("".equals(filename))) {					
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					p = this.loadPlaylist(filename, maxAge);
					
					// Any of the three signals wins over the load result, which is dropped and
					// reported as CANCELLED_LOADING.
					if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// The status sent is the one loadPlaylist left behind.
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

								// Set before sending so receivers can fetch it at once; the status
								// remains FRESH.
								currentPlaylist = p;

								bc.putExtra(EXTRA_FILENAME, filename);
								this.sendBroadcast(bc);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Makes isExpanding true for the whole expand.
				this.setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the expand on one playlist if another thread replaces the
				// static field.
				Playlist expandingPlaylist = currentPlaylist;
				
				if (expandingPlaylist == null) {					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					p = null;
					
					final String playlistId = expandingPlaylist.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException otherwise, as for the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);					
					final boolean saveAfterExpanding = (!"".equals(filename))
						&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel received before the build starts is reported here and the build is
					// skipped.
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
							// Made visible in the field before tracks are added so a cancel can
							// reach it; it keeps the source id and title.
							this.expander = new Playlist.Builder(expandingPlaylist.id, expandingPlaylist.title);
							if (this.expander == null) {
								p = null;								
							} else {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypeNames = r.getStringArray(trackTypesResId);
								
								Playlist.Builder builder = this.expander;
								// Description, author, category and source carry over from the
								// source playlist unchanged.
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
						// The builder was cancelled without the flag being set, as onDestroy does.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);				
					} else if (p == null) {						
						// No playlist was built, so the expand failed.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {						
						// Set before the playlist is published.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bc.addCategory(Intent.CATEGORY_DEFAULT); 
							
							// Later expands and saves act on this new playlist.
							currentPlaylist = p;
							
							bc.putExtra(EXTRA_PLAYLIST_ID, p.id);
							this.sendBroadcast(bc);
						}
						
						// Runs on the same worker thread right after the expanded broadcast.
						if (saveAfterExpanding) {
							this.savePlaylist(p, filename);
						}
					}					
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A failed input check inside savePlaylist then replaces this with ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				// Saves the playlist current at this moment; with none set it reports
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, handled by onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread before queuing; a null intent yields a null action.
		final String action = intent == null ? null : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			// Stays true for the rest of this instance's life; later load or expand handling
			// reports cancellation.
			this.cancelled = true;
			
			if (this.playlistFile != null) {
				// Cancels whatever the file is doing, a save included.
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			// Stops the service without waiting for the current intent, which runs on and sees the
			// cancel; intents still queued behind it are not handled.
			this.stopSelf();
		}
		
		// The cancel intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
