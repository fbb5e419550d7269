/*
 * Loads a playlist file, rebuilds the current playlist from four string-array resources, and saves
 * it, each outcome announced by a broadcast carrying the filename, playlist id or status name.
 * onHandleIntent dispatches on the intent action, and results land in the static currentPlaylist,
 * which EXPAND and SAVE read, so a successful LOAD or a setCurrentPlaylist call must come first. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it sets the cancelled flag
 * and cancels any live file or builder; the worker checks these after its blocking step.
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
 * Runs load, expand and save requests one at a time on a worker thread and records each state
 * change in shared preferences, so other components can read it with readStatus.
 */
public class Audio167186_PlaylistManager extends IntentService
{

	public Audio167186_PlaylistManager()
	{
		super("Audio167186_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; the stored preference keeps the previous
		// instance's value until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Static, so it is shared across service instances in the process; it is null until a load, an
	 * expand or setCurrentPlaylist fills it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the read completes and is fresh, otherwise null with STALE,
	 * NOT_FOUND or ERROR_LOADING stored; the new file object goes into the field so a CANCEL or
	 * onDestroy can reach it. Example: maxAgeMillis 86400000 and a file saved 25 hours ago gives
	 * age 90000000, which is over the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Taken before the read, so time spent reading does not add to the computed age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					// playlistFile.timestamp holds the save time. A negative age means a time in the
					// future, which counts as stale.
					long age = now - playlistFile.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else
				{
					// A read that failed without an exception; a cancel is reported by the caller.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, which the caller passes on in the
				// PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, so any component with a
	 * context can poll it; it gives UNKNOWN if nothing was ever stored, and a stored string that
	 * is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelvodor.atha.Audio167186.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; on success the status becomes SAVED and PLAYLIST_SAVED goes out with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.pelvodor.atha.Audio167186.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Skips the shared failure tail below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field that broadcastError and onDestroy read, and persists the name with commit,
	 * which writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.pelvodor.atha.Audio167186.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelvodor.atha.Audio167186.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A file operation during SAVING is left alone; any other pending or running load is
		// marked cancelled, as is a live builder.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.pelvodor.atha.Audio167186.PlaylistManager.action.LOAD".equals(action))
		{
			// Stored before the filename check, so pollers see the request has started even if it
			// fails at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME");
			// The default maximum age of 86400000 ms is 24 hours.
			long maxAge = intent.getLongExtra("com.pelvodor.atha.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else
			{
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// The load counts as cancelled if the flag is set, the file was cancelled, or the
				// builder left from an earlier expand in this instance is cancelled.
				if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.pelvodor.atha.Audio167186.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					} else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.pelvodor.atha.Audio167186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, so
						// receivers can tell why nothing loaded.
						notLoadedIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				} else
				{
					// Overwrites whatever status loadPlaylist stored.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else
		if ("com.pelvodor.atha.Audio167186.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// A local snapshot, so a setCurrentPlaylist call during the build does not change the
			// source mid-way.
			Playlist playlist = currentPlaylist;
			if (playlist != null)
			{
				String playlistId = playlist.id;
				// All four ids are needed: with the default 0, getStringArray throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.pelvodor.atha.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.pelvodor.atha.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.pelvodor.atha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.pelvodor.atha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename passes this check, and savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra("com.pelvodor.atha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					saveAfterExpanding = true;
				Playlist expandedPlaylist;
				// Covers a CANCEL that arrived before the build started.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
				} else
				if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Kept in the field so a CANCEL on the main thread can call cancel on it
						// while tracks are being added.
						expander = new Playlist.Builder(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.Builder builder = expander;
							// Copies the source metadata so the expanded playlist keeps its
							// description, image, author and website.
							builder.description = playlist.description;
							builder.imageUrl = playlist.imageUrl;
							builder.author = playlist.author;
							builder.website = playlist.website;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						} else
						{
							expandedPlaylist = null;
						}
					} else
					{
						expandedPlaylist = null;
					}
				} else
				{
					expandedPlaylist = null;
				}
				// Checked in this order: the global flag, then the builder's own cancel, then
				// whether a playlist was produced.
				if (cancelled)
				{
					// Reported as CANCELLED_EXPANDING above.
				} else
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.pelvodor.atha.Audio167186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(expandedIntent);
					}
					// Runs in the same worker call, so the stored status moves from EXPANDED to
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else
			{
				// There was no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else
		if ("com.pelvodor.atha.Audio167186.PlaylistManager.action.SAVE".equals(action))
		{
			// Stored again inside savePlaylist when the arguments are valid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME"));
		} else
		if ("com.pelvodor.atha.Audio167186.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect during a blocking load or build while
	 * other intents wait in the queue; the flag stays set for the rest of this instance's life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.pelvodor.atha.Audio167186.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by super, so it also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static, so it outlives each service instance.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because these fields are shared between the main thread (onStartCommand, onDestroy)
	 * and the worker thread (onHandleIntent).
	 */
	private volatile boolean cancelled;
	/**
	 * The last status set by this instance.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Builder of the most recent expand, kept after it finishes.
	 */
	private volatile Playlist.Builder expander;
	/**
	 * File object of the most recent load or save.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
}
