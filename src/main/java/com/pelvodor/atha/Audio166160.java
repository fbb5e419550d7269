/*
 * Runs a single audio playlist screen. It builds or loads the playlist through a playlist manager
 * service, lists the tracks in a RecyclerView, and sends play, pause, seek, next and previous
 * commands to a bound AudioService. Service state comes back through broadcast receivers that are
 * registered in onStart and removed in onStop. Those receivers update the seek bar, the time
 * labels, the play/pause buttons and the track title. Shuffle and repeat choices are kept in a
 * shared preferences file and applied to both the activity's playlist and the service's playlist.
 * Each row's context menu can share a track, show its metadata in a dialog, or set it as ringtone,
 * notification or alarm sound after a two-step permission flow: system write-settings first, then
 * storage.
 */
package com.pelvodor.atha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the transport buttons and the shuffle and repeat indicators.
 * The two PlaylistAdapter listener interfaces let the list rows report taps and build their
 * context menus back into this activity, which owns the playlist and the service connection.
 */
@SuppressWarnings({"Convert2Lambda"})
public class Audio166160 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener
{
	// Returned by getActivityTypeForAnalytics; it only labels this screen and plays no part in
	// playback.
	private final static String ACTIVITY_TYPE = "Audio";
	
	// Passed to showDialog once metadata has been gathered; onCreateDialog inflates the info view
	// for it, and onPrepareDialog fills that view from the trackInfo* fields.
	final static int DIALOG_TRACK_INFO = 2;
	// Shown as an indeterminate spinner while metadata is fetched; onPrepareDialog for this id is
	// what actually starts the background lookup task.
	final static int DIALOG_GETTING_TRACK_INFO = 3;
	
	// These three values serve three purposes: context-menu group ids, permission request codes,
	// and pendingPermissionType values. They must stay equal to the group numbers added in
	// onCreateTrackContextMenu and the cases in onRequestPermissionsResult.
	private final static int PERMISSION_WRITE_RINGTONE = 1;
	private final static int PERMISSION_WRITE_NOTIFICATION = 2;
	private final static int PERMISSION_WRITE_ALARM = 3;
	
	@SuppressWarnings("unused")
	private static boolean defaultEnabled = true;
	// Static and shared by every instance; isParentReachable asks it whether the parent screen can
	// be reached.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// Stays -1 until onCreate fills it from AppTitleHelper. Both share paths pass it to
	// AppTitleHelper.getAppName when no track text is available.
	int sourceId = -1;
	
	// Display rotation at creation time
	@SuppressWarnings({"unused", "FieldCanBeLocal"})
	private int lastRotation = -1;
	
	// The pair remembers which sound type and which track a permission prompt is for, so the
	// asynchronous result callbacks can finish the job. -1 in either field means nothing is
	// pending, and every outcome path resets both.
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	@SuppressWarnings({"unused", "FieldCanBeLocal"})
	private PlayerType playerType = PlayerType.STREAM;
	// A single Toast is reused, so a quick series of messages replaces the shown text instead of
	// queueing one toast per message.
	private Toast toast = null;
	
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	private int swatchColor;
	private String statusText;
	
	// Only onServiceConnected sets this to true. onStop clears it after unbinding, and
	// onServiceDisconnected clears it too.
	private boolean serviceBound = false;   // true if bound to AudioService
	// Set before bindService in onStart and playTrackAt so onStart does not bind a second time
	// while a connection is still pending; onStop clears it.
	private boolean serviceStarting = false;    // true while binding to AudioService
	
	// Flags to determine whether or not to display each individual menu option.
	private boolean ringtoneMenuEnabled = true;
	// Read both when building the context menu and again when an item is picked, so turning a flag
	// off hides the option and also ignores a stale selection.
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	// Controls the toolbar share action. This is separate from shareMenuEnabled, which controls
	// the per-track context-menu share item.
	private boolean shareOptionEnabled = true;

	// Created in onCreate. playTrackAt and the receivers dereference it without a null check, so
	// they rely on onCreate having run.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Toggled by the blink runnable on each tick; it decides whether the next tick shows or hides
	// the current-time label.
	private boolean indicatorVisible = false;
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	// True when the track arrays need expanding; only then do the refresh action, playlist saving
	// in onStop and reloading in onRestart apply.
	private boolean playlistExpandable;
	// When true, refreshTrackList or onServiceConnected calls playTrackAt(0) once and then clears
	// it; onCreate always starts it as false.
	private boolean pendingPlaylistSync;
	// Set true when a configuration-change instance is retained and reset in onPause; nothing else
	// in this class reads it.
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	// Records that a spinner was requested before the refresh menu item existed;
	// onCreateOptionsMenu shows it once the item is available, and it is saved across rotation.
	private boolean progressPending;
	// Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	// expandable and restored from saved state.
	private boolean needRefreshAction;
	// True while the track-info dialog should be visible. The dialog's click and cancel listeners
	// clear it, and onCreate restores it so a rotation reopens the dialog with the same content.
	boolean showingTrackInfo;
	
	// This instance may be replaced in three ways: by the service's own instance on connect, by
	// the manager's fresh playlist on LOADED or EXPANDED broadcasts, or by a resource-built one in
	// onCreate.
	private Playlist playlist;
	private CacheLoadCallback playlistLoader;
	private CacheSyncTask cacheSyncTask;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	// Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
	// reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for new
	// info.
	int trackInfoScrollY;
	// These strings are the content of the info dialog. showTrackInfo writes them, onPrepareDialog
	// reads them, and they are saved and restored so the dialog can be rebuilt after rotation
	// without a new lookup.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The track whose metadata lookup is running. It is parcelled into saved state, so onCreate
	// can see that a lookup was interrupted and force a fresh playlist load.
	AudioItem pendingTrackItem;
	// The running metadata task. It is cancelled in onDestroy and when the spinner dialog is
	// cancelled, and cleared by showTrackInfo when results arrive.
	TrackInfoTask infoTask;
	
	// Volatile because background callbacks may read it. A live stream whose URL equals this value
	// skips the network lookup in isNewHtml; it is kept across rotation under the key
	// "LastBad7Html".
	volatile
	String lastBadHtml;
	
	// Created during construction, so it posts to the main looper; showTrackInfo and the lookup
	// fallbacks use it to reach the UI thread from task callbacks.
	private final Handler handler = new Handler();
	
	// Makes the current time text blink while playback is paused
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick applies the current flag and then flips it. Starting from false, the first
			// tick hides the label and the second shows it again, which produces the blink while
			// paused.
			if (Audio166160.this.currentTimeView != null)
			{
				if (Audio166160.this.indicatorVisible)
				{
					Audio166160.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio166160.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				Audio166160.this.indicatorVisible = !Audio166160.this.indicatorVisible;
			}
		}
	});
	
	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Returns without rescheduling when the service or seek bar is gone. After onStop
			// nulls the seek bar, the loop therefore ends on its next tick.
			if (Audio166160.this.audioService != null)
			{
				if (Audio166160.this.seekBar != null)
				{
					int progress = Audio166160.this.audioService.getCurrentPosition();
					
					if (progress != -1)
					{
						Audio166160.this.seekBar.setProgress(progress);
						Audio166160.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					else
					{
						Audio166160.this.seekBar.setProgress(progress);
						Audio166160.this.setCurrentTimeText("0:00");
					}
					
					// Reschedules itself only while playing, so the one-second loop stops once
					// playback pauses or stops; updateSeekBar posts it again when playing resumes.
					if (Audio166160.this.audioService.isPlaying())
					{
						Audio166160.this.seekBar.postDelayed(Audio166160.this.progressUpdater, 1000);
					}
				}
			}
		}
	};
	

    // Null or empty messages are ignored, so callers can pass an optional message unchecked.
    private void showToast(final String message)
    {
    	if (message != null && message.length() > 0)
    	{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
    	}
    }
	
    // Asks the playlist manager to rebuild the playlist from the resource arrays, using the
    // current shuffle and repeat preferences. The result comes back later as a PLAYLIST_EXPANDED
    // broadcast, or as ERROR with ERROR_EXPANDING; both hide the spinner shown here.
    private void expandPlaylist()
	{
		// Setup parameters and start the service.
		Intent intent = new Intent("com.pelvodor.atha.Audio166160.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio166160_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.assetPath = "Audio166160/playlist_638823_647135_166160";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		// The playlist description is placed in the manager's static slot before the service is
		// started, so it is already set when the EXPAND intent is delivered.
		Audio166160_PlaylistManager.setCurrentPlaylist(builder.build());

		// These extras pass only resource ids and the file name; the arrays themselves are read
		// from resources by the receiver of the intent.
		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166160_track_files);
		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166160_track_titles);
		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166160_track_descriptions);
		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166160_track_types);
		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", "Audio166160_playlist.json");
		// Asks for the expanded playlist to be written to the same JSON file that
		// loadPlaylistWithMaxAge reads, so a later launch can load it without expanding again.
		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		this.startService(intent);

		this.showProgressSpinner();
	}

	// Publishes the current playlist through the same static slot and asks for it to be saved
	// under the shared file name. onStop calls it, and so does the PLAYLIST_LOADED handler after
	// merging preferences.
	private void savePlaylist()
	{
		// Setup parameters and start the service.
		Intent intent = new Intent("com.pelvodor.atha.Audio166160.PlaylistManager.action.SAVE", null, this, Audio166160_PlaylistManager.class);

		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", "Audio166160_playlist.json");
		
		Audio166160_PlaylistManager.setCurrentPlaylist(playlist);

		this.startService(intent);
	}

	// Requests the saved playlist file, accepting it only if it is newer than maxAgeMs. Success
	// arrives as PLAYLIST_LOADED; failure arrives as PLAYLIST_NOT_LOADED, whose handler falls back
	// to expandPlaylist.
	private void loadPlaylistWithMaxAge(final long maxAgeMs)
	{
		// Setup parameters and start the service.
		Intent intent = new Intent("com.pelvodor.atha.Audio166160.PlaylistManager.action.LOAD", null, this, Audio166160_PlaylistManager.class);

		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", "Audio166160_playlist.json");
		intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		
		this.startService(intent);
	}

	// Builds share text for a track. With title "Song", artist "A", no album and year "2001", the
	// label is "Song (A, 2001)". If the item is remote, a space and its URL are appended. The
	// result is wrapped in the listening_to string.
	private String buildTrackLabel(final AudioItem audioItem)
	{
		String audioTrackText = "";
		
		if (audioItem != null)
		{
			audioTrackText = audioItem.title;
			
			if (audioTrackText != null && audioTrackText.length() > 0)
			{
				final String artistText = audioItem.artist;
				final String albumText = audioItem.album;
				final String yearText = audioItem.year;
				final boolean artist = artistText != null && artistText.length() > 0;
				final boolean album = albumText != null && albumText.length() > 0;
				final boolean year = yearText != null && yearText.length() > 0;
				
				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty, so a bare title never gets empty brackets.
				if (artist || album || year)
				{
					audioTrackText += " (";
					
					if (artist)
					{
						audioTrackText += artistText;
						
						if (album)
						{
							audioTrackText += ", " + albumText;
						}
						
						if (year)
						{
							audioTrackText += ", " + yearText;
						}
					}
					else if (album)
					{
						audioTrackText += albumText;
						
						if (year)
						{
							audioTrackText += ", " + yearText;
						}
					}
					else if (year)
					{
						audioTrackText += yearText;
					}
					
					audioTrackText += ")";
				}
				
				// A remote item's URL is appended only on this titled branch; an untitled item
				// becomes the URL alone, or an empty string when it has no URL.
				if (audioItem.isRemote())
				{
					if (audioTrackText.length() > 0)
					{
						audioTrackText += " ";
					}
					
					audioTrackText += audioItem.uri;
				}
			}
			else
			{
				final String audioItemUrl = audioItem.uri;
				
				if (audioItemUrl != null && audioItemUrl.length() > 0)
				{
					audioTrackText = audioItem.uri;
				}
				else
				{
					audioTrackText = "";
				}
			}
		}
		
		return getString(R.string.listening_to, audioTrackText);
	}
	
	// Second step of setting a sound. It checks storage write permission and acts at once when it
	// is granted; otherwise it asks for the permission and lets onRequestPermissionsResult finish
	// the work with the remembered track index.
	private void applySoundWithPermission(final int type, final int itemIndex)
	{
		// Remember what we want to do and what we're doing it to
		this.pendingPermissionType = type;
		this.pendingTrackIndex = itemIndex;
		
		// Check if the permission has been granted
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the user first sees an explanation.
			// Only a positive answer requests the permission, using pendingPermissionType as the
			// request code so the result maps back to the sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain what we want permission to do
				final String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								
								// Request the permission
								ActivityCompat.requestPermissions(Audio166160.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								
								// Declining clears the pending pair, so a later unrelated
								// permission result cannot act on this track.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Request the permission
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// We have WRITE_EXTERNAL_STORAGE permission
			switch (type)
			{
				case PERMISSION_WRITE_RINGTONE:
					this.setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case PERMISSION_WRITE_NOTIFICATION:
					this.setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case PERMISSION_WRITE_ALARM:
					this.setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}
			
			this.pendingPermissionType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	// Both callers pass a click listener that switches on BUTTON_POSITIVE versus anything else,
	// plus a cancel listener; every choice other than positive resets the pending permission pair.
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// True only when a service is bound and its playlist passes isSamePlaylist against ours.
	// Transport buttons, seek handling and broadcast handling all depend on this check.
	private boolean isPlayingOurPlaylist()
	{
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

	// Keeps exactly one of play and pause visible. Pause is shown only when the caller reports
	// playing and the service is playing this screen's playlist; any other playlist shows play.
	private void updatePlayPauseButtons(final boolean playing)
	{
		int visibility;
        
		if (playing && this.isPlayingOurPlaylist())
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.GONE;
		}
		
		// The button references are looked up lazily so this works even if called before onCreate
		// has cached them.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		
		if (this.playButton != null)
		{
			if (visibility == View.VISIBLE)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(visibility);
		}
	}

    // The text is also stored in statusText, so it survives rotation and the Stopped and
    // NOW_PLAYING_TEXT handlers can compare it with the no_track string.
    private void setTrackTitle(final String trackTitle)
    {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}
	
	// Syncs the seek bar, time labels and buttons with the service. The seek bar is looked up
	// again on every call because onStop sets the cached reference to null.
	private void updateSeekBar()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        
		if (this.seekBar != null)
		{
			// When the service is missing or playing another playlist, the seek bar is disabled
			// and the labels are left untouched.
			if (this.audioService != null && this.isPlayingOurPlaylist())
			{
				this.seekBar.setEnabled(true);
				
				if (this.audioService.hasCurrentTrack())
				{
					// Set the maximum value
					this.seekBar.setMax(this.audioService.getDuration());
					
					// The title is set from the service only when the title view reference is
					// null; playTrackAt nulls it on purpose so the next sync fills in the new
					// track.
					if (this.trackTitleView == null)
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					
					// set the progress
					int progress = this.audioService.getCurrentPosition();
					
					// getCurrentPosition returns -1 when there is no position; that case shows 0
					// and "0:00" instead of a negative value.
					if (progress != -1)
					{
						this.seekBar.setProgress(progress);
						this.setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					
					int duration = this.audioService.getDuration();
					
					if (duration != -1)
					{
						this.setTotalTimeText(TimeFormatter.formatTime(duration));
					}
					else
					{
						this.setTotalTimeText("0:00");
					}
					
					if (this.audioService.isPlaying())
					{
						// Ask for progress updates every second
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				
				// Notify this activity when progress changes
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Do nothing
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Programmatic setProgress calls from the updater and broadcasts also
						// reach this callback, so only user drags are acted on. The seek goes to
						// the service only for our playlist, but the label follows the drag in
						// every case.
						if (fromUser && Audio166160.this.audioService != null)
						{
							// Only respond to changes initiated by the user.
							if (Audio166160.this.isPlayingOurPlaylist())
							{
								Audio166160.this.audioService.seekTo(progress);
							}
							
							Audio166160.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}
				});
				
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				// Service is not bound or is bound to a different playlist.
				// Disable the seek bar.
				this.seekBar.setEnabled(false);
			}
		}
	}

	// Before Android M there is no runtime write-settings grant, so this returns true; from M on
	// it asks Settings.System.canWrite.
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	// Maps a RingtoneManager type to its display name for error toasts. Any other value throws
	// IllegalArgumentException, so callers must pass only the three sound types.
	private String getSoundTypeName(int soundType)
	{
		String soundTypeName;
		
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		
		return soundTypeName;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is on, the share item is forced onto the toolbar with its icon; otherwise
		// it is removed from the inflated menu entirely.
		if (this.shareOptionEnabled)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept, and its reference stored, only when refreshing makes sense;
		// the stored reference is where showProgressSpinner attaches the spinner.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			
			// Put up an activity indicator
			if (this.progressPending)
			{
				this.showProgressSpinner();
			}
		}
		else
		{
			// Clearing the reference makes later show and hide calls record state without touching
			// a removed menu item.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	// Runs each time the menu opens, so the checked shuffle and repeat items always reflect the
	// stored preferences, including changes made through the indicator buttons.
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Set shuffle and repeat mode checkboxes
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			
			if (shuffleMenu != null)
			{
				int menuItemId;
				
				// Any mode other than SEQUENTIAL counts as shuffle on.
				if (this.getShuffleMode() == Playlist.PlayMode.SEQUENTIAL)
				{
					menuItemId = R.id.shuffle_mode_off;
				}
				else
				{
					menuItemId = R.id.shuffle_mode_on;
				}
				
				shuffleMenuItem = shuffleMenu.findItem(menuItemId);
				
				if (shuffleMenuItem != null)
				{
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatMenuItem != null)
		{
			final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			
			if (repeatMenu != null)
			{
				int menuItemId;
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				
				switch (repeatMode)
				{
					case OFF:
					{
						menuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}
					// Unknown repeat modes check the off item, matching how the indicator shows
					// them.
					default:
					{
						menuItemId = R.id.repeat_mode_off;
						
						break;
					}
				}
				
				repeatMenuItem = repeatMenu.findItem(menuItemId);
				
				if (repeatMenuItem != null)
				{
					repeatMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		final int itemId = item.getItemId();
		
		switch (itemId)
		{
			// Share text is chosen in priority order. First comes the service's now-playing text,
			// unless it is the no_track placeholder, plus the URL of a remote item. Next is a
			// label for the playlist's current item. The last resort is the app title.
			case R.id.share:
			{
				// Share the current track
				// Create the base intent
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				
				// Add data about what to share
				shareIntent.setType("text/plain");
				
				String audioTrackText = "";
				
				if (this.audioService != null && this.audioService.hasCurrentTrack())
				{
					// Get the name of the track that is playing
					final String nowPlayingText = this.audioService.getNowPlayingText();
					
					if (nowPlayingText != null && nowPlayingText.length() > 0)
					{
						// The no_track placeholder is not shared, so an idle player falls through
						// to the later fallbacks.
						if (!nowPlayingText.equals(this.getString(R.string.no_track)))
						{
							audioTrackText = getString(R.string.listening_to, nowPlayingText);
						}
					}
					
					final AudioItem audioItem = this.audioService.getCurrentItem();
					
					if (audioItem != null && audioItem.isRemote())
					{
						if (audioTrackText.length() > 0)
						{
							audioTrackText += " ";
						}
						
						audioTrackText += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					// Get the name of the track that will be played
					audioTrackText = this.buildTrackLabel(this.playlist.getCurrentItem());
				}
				
				if (audioTrackText.length() == 0)
				{
					audioTrackText = getString(R.string.listening_to, AppTitleHelper.getAppName(this, this.sourceId));
				}
				
				shareIntent.putExtra(Intent.EXTRA_TEXT, audioTrackText);
				
				// Start the Android sharing activity
				this.startActivity(shareIntent);
				
				handled = true;
				break;
			}
			
			// Stopping goes through startService with the service's own stop action rather than a
			// direct call on the bound instance.
			case R.id.stop:
			{
				// Stop playing the current track
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				
				handled = true;
				break;
			}
			
			case R.id.refresh:
			{
				// The list position is saved first so that refreshTrackList restores it once the
				// expanded playlist arrives.
				this.savePlaybackPrefs();
				this.expandPlaylist();
				
				handled = true;
				break;
			}
			
			// The shuffle cases leave handled false, so the item is also passed to
			// super.onOptionsItemSelected after the mode changes.
			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			}
			
			// Repeat changes count as handled only when a playlist exists; otherwise the item goes
			// to super.
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
			}
			
			// Only shows a toast; it never scrolls the list.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				
				break;
			}
		}
		
		if (!handled)
		{
			// Not handled yet -- call to super
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	// Returns true when there is no TelephonyManager or when the phone type is anything other than
	// PHONE_TYPE_NONE. Both ringtone gating and the ringtone menu item test this result.
	private boolean isCellularDevice()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// Final step of setting a sound. The checks run in order: external storage mounted, playlist
	// present, index valid, not a live stream, and for ringtones isCellularDevice. Each failure
	// shows its own toast. On success the item, asset folder and sound type are sent to
	// SetRingtoneService.
	private void setItemAsSound(final int trackIndex, final int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = null;
				
				if (this.playlist.isValidIndex(trackIndex))
				{
					audioItem = this.playlist.getItem(trackIndex);
				}
				
				if (audioItem != null)
				{
					// Live streams have no fixed file to copy, so they are refused with a message
					// naming the sound type.
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds skip the device check; only TYPE_RINGTONE
						// requires isCellularDevice to be true.
						if (this.isCellularDevice() || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							// Start the service to set the ringtone.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pelvodor.atha.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.pelvodor.atha.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.pelvodor.atha.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	// If the refresh item does not exist yet, the request is only remembered, and
	// onCreateOptionsMenu shows the spinner when the item appears.
	private void showProgressSpinner()
	{
		// Put up an activity indicator
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			
			this.progressPending = false;
		}
		else
		{
			this.progressPending = true;
		}
	}

	// Clearing progressPending as well means a deferred spinner never shows up after a hide, even
	// if the menu is built later.
	private void hideProgressSpinner()
	{
		if (this.refreshMenuItem != null)
		{
			// Remove the activity indicator
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		
		this.progressPending = false;
	}

	// Stores the list scroll position, player state and current track in this activity's private
	// preferences; nothing is written when the layout manager is null.
	private void savePlaybackPrefs()
	{
		if (this.layoutManager != null)
		{
			// Find which song is first completely visible
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list, so 0 is stored instead.
			if (firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}
			
			final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					// Save the index of the selected item
					editor.putInt("listIndex", firstVisiblePosition);
					
					// Save the player state and the current track.
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					
					// commit writes synchronously; these values are read back by refreshTrackList
					// right after an expand.
					editor.commit();
				}
			}
		}
	}

    private void refreshTrackList()
	{
		if (this.recyclerView != null)
		{
			// The adapter is created once; later refreshes only swap its playlist, which keeps the
			// row bindings in place.
			if (this.recyclerView.getAdapter() == null)
			{
				this.recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio166160));
			}
			else
			{
				// Tell the view the data is different
				final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(this.playlist);
				}
			}
			
			// Restore any saved state
			final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				// Get back the index of the selected item
				final int listIndex = prefs.getInt("listIndex", 0);
				
				// Set the index of the selected item
				if (this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (this.pendingPlaylistSync && this.playlist != null && this.audioService != null)
			{
				final Playlist audioServicePlaylist = this.audioService.getPlaylist();
				
				boolean ourPlaylistIsPlaying = this.playlist.isSamePlaylist(audioServicePlaylist);
				
				// && binds tighter than ||, so this reads as idle, or paused on another playlist.
				// In either case playTrackAt(0) hands our playlist to the service; a service
				// playing something else is left alone.
				if (this.audioService.isStopped() ||
						this.audioService.isPaused() && !ourPlaylistIsPlaying)
				{
					this.playTrackAt(0);    // This lets the service know our playlist should be the one to use.
				}
				
				// Cleared whether or not a track was started, so the sync is tried only once per
				// request.
				this.pendingPlaylistSync = false;
			}
		}
	}

    // Reads the repeat mode that setRepeatMode stores by enum name in a preferences file shared by
    // the audio screens; with no stored value it defaults to OFF. valueOf throws on a name that is
    // not in the enum.
    private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		// Get preferred repeat mode for this activity
		final SharedPreferences preferences = this.getSharedPreferences("com.pelvodor.atha.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	// Same scheme as getRepeatMode for the play mode, stored under "PLAYLIST_MODE" and defaulting
	// to SEQUENTIAL.
	private Playlist.PlayMode getShuffleMode()
	{
		Playlist.PlayMode playMode = null;
		
		// Get preferred play mode for this activity
		final SharedPreferences preferences = this.getSharedPreferences("com.pelvodor.atha.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			playMode = Playlist.PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
		}
		
		if (playMode == null)
		{
			if (this.playlist != null)
			{
				playMode = this.playlist.playMode;
			}
			else if (this.audioService != null)
			{
				playMode = this.audioService.getPlayMode();
			}
			else
			{
				playMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		
		return playMode;
	}
	
	// Applies a repeat mode everywhere it matters: the service, our playlist, the indicator icon
	// and the stored preference. A toast appears only for non-empty messages, so menu choices pass
	// null while indicator taps pass text.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}
		
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		
		// Update repeat mode indicator
		this.updateRepeatIndicator(repeatMode);
		
		// Save preference
		final SharedPreferences preferences = this.getSharedPreferences("com.pelvodor.atha.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	// Sets the play mode on our playlist and on the service's playlist, reshuffling when switching
	// to SHUFFLE, then updates the indicator and the stored preference.
	private void setShuffleMode(Playlist.PlayMode playMode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.playMode = playMode;
			
			if (playMode == Playlist.PlayMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = null;
		
		if (this.audioService != null)
		{
			audioServicePlaylist = this.audioService.getPlaylist();
		}
		
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.playMode = playMode;
			
			if (playMode == Playlist.PlayMode.SHUFFLE)
			{
				// Only shuffle service playlist if it is different from our playlist.
				if (this.playlist == null || !audioServicePlaylist.isSameInstance(this.playlist))
				{
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		// Update shuffle mode indicator
		this.updateShuffleIndicator(playMode);
		
		// Save preference
		final SharedPreferences preferences = this.getSharedPreferences("com.pelvodor.atha.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}
	
	// Shows the shuffle state by tint alone. SHUFFLE keeps the current drawable and applies the
	// accent color; SEQUENTIAL and any other mode reset the icon with the inactive color.
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.PlayMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default:
				{
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	// ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
	// differ only in tint: inactive for OFF, accent for ALL_TRACKS.
	@SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	// Saves everything onCreate needs to rebuild the track-info dialog and the spinner state after
	// rotation. The keys must match the ones read back in onCreate exactly, including
	// "LastBad7Html".
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
        super.onSaveInstanceState(outState);

		// The in-flight lookup item is saved only when present; on restore its presence makes
		// onCreate force an immediate playlist reload.
		if (this.pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
        
		outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        
		// The scroll offset is read live from the dialog's ScrollView only while the dialog shows;
		// otherwise the last known value in trackInfoScrollY is not written.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
        
		// Saved under a different name, but restored into the same progressPending flag.
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState)
	{
        super.onRestoreInstanceState(inState);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	@Override
	protected boolean isParentReachable()
	{
        return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Order matters here. The controls stub must be inflated before any button lookup, and the
	// RecyclerView must be set up before a playlist is built, because refreshTrackList needs it.
	// Saved state is restored before deciding how to load the playlist.
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setToolbarTitle(R.string.Audio166160_activity_title);
		
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id it has in its own layout instead of taking
			// a new one.
			musicControlsStub.setInflatedId(View.NO_ID);
			
			View musicControlsView = musicControlsStub.inflate();
			
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		
		final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		// get handles to the RecyclerView from layout file
		// Set the layout manager and the adapter
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Row size does not depend on adapter contents, which lets RecyclerView skip some
		// relayouts when data changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (this.sourceId == -1)
		{
			this.sourceId = AppTitleHelper.getSourceId(this);
		}
		
		// Becomes true when a metadata lookup was interrupted by the restart; it forces a fresh
		// playlist load below.
		boolean restoringTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (this.pendingTrackItem != null)
			{
				restoringTrackInfo = true;
			}
			
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		this.pendingPlaylistSync = false;
		
		// If the manager is already loading or expanding, no second request is started; this
		// activity just waits for the broadcast.
		if (!Audio166160_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166160_track_types, R.array.Audio166160_track_files);
			
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				
				// Reload the playlist if it was last refreshed more than one day ago,
				// or right away when track info is being restored.
				this.loadPlaylistWithMaxAge(restoringTrackInfo || this.showingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// Load playlist, but it can't be refreshed
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.assetPath = "Audio166160/playlist_638823_647135_166160";
				
				builder.addTracks(this, R.array.Audio166160_track_files, R.array.Audio166160_track_titles, R.array.Audio166160_track_descriptions, R.array.Audio166160_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				
				builder.activityClassName = this.getClass().getName();
				
				this.playlist = builder.build();

				this.refreshTrackList();
			}
		}
		else
		{
			// The playlist is still being loaded.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166160_track_types, R.array.Audio166160_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			
			if (Audio166160_PlaylistManager.isExpanding(this))
			{
				// The spinner call is usually deferred here, since the options menu is created
				// after onCreate.
				this.showProgressSpinner();
			}
		}
		
		// Let the hardware volume keys control the music volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load the banner ad
		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		
		// Remember the current display rotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent from the toolbar theme;
		// onToolbarSwatchReady later calls it again with a real color.
		this.applyThemeColors(-1);
    }

	// Chooses the accent color, either the given color or, for -1, the toolbar theme's primary
	// text color. It then derives an inactive color from the theme's secondary text color.
	// Transport controls and time labels get the accent; the shuffle and repeat indicators start
	// with the inactive color.
	private void applyThemeColors(final int titleColor)
	{
		// -1 means: derive the accent color from the toolbar theme.
		if (titleColor == -1)
		{
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0)
			{
				this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			this.accentColor = titleColor;
		}
		
		// The inactive color defaults to the accent, so it still has a value when the theme
		// attribute is missing.
		this.inactiveColor = this.accentColor;
		
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0)
		{
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
		}
		
		ImageView play = (ImageView)this.findViewById(R.id.play);
		
		if (play != null)
		{
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)this.findViewById(R.id.pause);
		
		if (pause != null)
		{
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView title = (TextView)this.findViewById(R.id.track_title);
		
		if (title != null)
		{
			title.setTextColor(this.accentColor);
		}
		
		TextView position = (TextView)this.findViewById(R.id.time_current);
		
		if (position != null)
		{
			position.setTextColor(this.accentColor);
		}
		
		ImageView prev = (ImageView)this.findViewById(R.id.prev);
		
		if (prev != null)
		{
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView)this.findViewById(R.id.next);
		
		if (next != null)
		{
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		
		if (shuffle != null)
		{
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		
		if (repeat != null)
		{
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView duration = (TextView)this.findViewById(R.id.time_total);
		
		if (duration != null)
		{
			duration.setTextColor(this.accentColor);
		}
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
	
	// Negative indexes from the adapter are ignored; valid taps go through playTrackAt.
	@Override
	public final void onTrackSelected(int index)
	{
		if (index >= 0)
		{
			this.playTrackAt(index);
		}
	}
	
	// Each option encodes the action in its group id and the track index in its item id, which is
	// how onContextItemSelected recovers both. Group 6 is track info, groups 1 to 3 are sound
	// types, and group 4 is share.
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int clickedItemIndex)
	{
		// Context menu
		if (this.playlist != null && this.playlist.isValidIndex(clickedItemIndex))
		{
			final AudioItem clickedItem = this.playlist.getItem(clickedItemIndex);
			
			if (clickedItem != null)
			{
				menu.setHeaderTitle(clickedItem.title);
				menu.add(6, clickedItemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// The info option is added only when the item exists; otherwise the menu gets a
				// generic header.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Create context menu options for setting the ringtone, notification sound, and alarm.
			// Ringtones can only be set on devices with phones, and notifications and alarms
			// can be set on any type of device.
			if (this.ringtoneMenuEnabled && this.isCellularDevice())
			{
				menu.add(PERMISSION_WRITE_RINGTONE, clickedItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (this.notificationMenuEnabled)
			{
				menu.add(PERMISSION_WRITE_NOTIFICATION, clickedItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (this.alarmMenuEnabled)
			{
				menu.add(PERMISSION_WRITE_ALARM, clickedItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (this.shareMenuEnabled)
			{
				menu.add(4, clickedItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	// Dispatches on group id and uses the item id as the track index. An item id of -1, or any
	// unknown group, goes to super.
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		boolean handled;
		final int menuItemIndex = menuItem.getItemId();
		
		if (menuItemIndex != -1)
		{
			handled = true;
			
			// Figure out which option was selected, then do something with the
			// corresponding track.
			switch (menuItem.getGroupId())
			{
				case PERMISSION_WRITE_RINGTONE:
				{
					if (this.ringtoneMenuEnabled)
					{
						// Setting a sound is gated twice: system write-settings first, either
						// confirmed or prompted for, and then storage permission inside
						// applySoundWithPermission.
						if (this.canWriteSettings())
						{
							this.applySoundWithPermission(PERMISSION_WRITE_RINGTONE, menuItemIndex);
						}
						else
						{
							// Ask for permission to write settings.
							promptWriteSettingsPermission(PERMISSION_WRITE_RINGTONE, menuItemIndex);
						}
					}
					
					break;
				}
				case PERMISSION_WRITE_NOTIFICATION:
				{
					if (this.notificationMenuEnabled)
					{
						if (this.canWriteSettings())
						{
							this.applySoundWithPermission(PERMISSION_WRITE_NOTIFICATION, menuItemIndex);
						}
						else
						{
							promptWriteSettingsPermission(PERMISSION_WRITE_NOTIFICATION, menuItemIndex);
						}
					}
					
					break;
				}
				
				case PERMISSION_WRITE_ALARM:
				{
					if (this.alarmMenuEnabled)
					{
						if (this.canWriteSettings())
						{
							this.applySoundWithPermission(PERMISSION_WRITE_ALARM, menuItemIndex);
						}
						else
						{
							promptWriteSettingsPermission(PERMISSION_WRITE_ALARM, menuItemIndex);
						}
					}
					
					break;
				}
				
				case 4:
				{
					// Builds the share text for the chosen row with buildTrackLabel. It falls back
					// to the app title when the label is empty and shows an error toast when there
					// is no playlist or item.
					if (this.shareMenuEnabled)
					{
						// Share part
						Intent shareIntent = null;
						
						if (this.playlist != null)
						{
							final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
							
							if (audioItem != null)
							{
								String audioTrackText = this.buildTrackLabel(audioItem);
								
								if (audioTrackText.length() == 0)
								{
									audioTrackText = getString(R.string.listening_to, AppTitleHelper.getAppName(this, this.sourceId));
								}
								
								// Create the base intent
								shareIntent = new Intent(Intent.ACTION_SEND);
								
								// Add data about what to share
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, audioTrackText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null)
						{
							this.startActivity(shareIntent);
						}
					}
					
					break;
				}
				
				// Only records the item and opens the spinner dialog; onPrepareDialog for that
				// dialog starts the actual metadata lookup.
				case 6:
				{
					// Show information about the track
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(menuItemIndex);
						
						if (audioItem != null)
						{
							this.pendingTrackItem = audioItem;
							this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
					break;
				}

				// Groups 11 and 12 both download a cacheable, non-live track and differ only in
				// the autoplay argument. The call goes to the bound cache service when there is
				// one; otherwise the same request is sent as a DOWNLOAD intent.
				case 11:
				{
					if (this.playlist != null)
					{
						final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
						
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (this.cacheService != null)
							{
								this.cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.pelvodor.atha.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvodor.atha.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelvodor.atha.extra.AUTOPLAY", true);
								this.startService(intent);
							}
						}
					}
					
					break;
				}

				case 12:
				{
					if (this.playlist != null)
					{
						final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
						
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (this.cacheService != null)
							{
								this.cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.pelvodor.atha.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvodor.atha.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelvodor.atha.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					
					break;
				}
				
				// Cancelling needs a bound cache service; without one the selection does nothing.
				case 13:
				{
					if (this.playlist != null)
					{
						if (this.cacheService != null)
						{
							final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
							
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					
					break;
				}

				// Groups 14 and 15 do the same thing: play the chosen track.
				case 14:
				{
					this.playTrackAt(menuItemIndex);
					break;
				}

				case 15:
				{
					this.playTrackAt(menuItemIndex);
					break;
				}

				// Groups 16 and 17 pause or stop only when the chosen row is the service's current
				// track in our playlist; otherwise they do nothing. Both first reset startPosition
				// and resume playback.
				case 16:
				{
					if (this.audioService != null && this.playlist != null)
					{
						boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex);
						
						if (isCurrentTrack)
						{
							this.audioService.startPosition = 0;
							
							this.audioService.setResumePlayback(false);
							
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					
					break;
				}
				
				case 17:
				{
					if (this.audioService != null && this.playlist != null)
					{
						boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex);
						
						if (isCurrentTrack)
						{
							this.audioService.startPosition = 0;
							
							this.audioService.setResumePlayback(false);
							
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					
					break;
				}
				
				// Rewinds a track's remembered position. The current track is also seeked to 0 in
				// the service, and the position saved in the cache is zeroed whenever the cache
				// service is bound. Rows are redrawn only if something changed.
				case 18:
				{
					if (this.audioService != null && this.playlist != null)
					{
						boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex);
						boolean refresh = false;
						
						if (isCurrentTrack)
						{
							this.audioService.startPosition = 0;
							
							this.audioService.setResumePlayback(false);
							
							this.audioService.seekTo(0);
							
							if (this.cacheService != null)
							{
								this.cacheService.setResumePosition(this.playlist.getUri(menuItemIndex), 0);
							}
							
							refresh = true;
						}
						else if (this.cacheService != null)
						{
							this.cacheService.setResumePosition(this.playlist.getUri(menuItemIndex), 0);
							refresh = true;
						}
						
						if (refresh)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}

				// Deletes the track's cached file, through the bound service when available and
				// otherwise through a DELETE intent carrying the same URL.
				case 19:
				{
					if (this.playlist != null)
					{
						final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
						
						if (audioItem != null)
						{
							if (this.cacheService != null)
							{
								this.cacheService.deleteFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.pelvodor.atha.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvodor.atha.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}
						}
					}
					
					break;
				}
				
				default:
				{
					handled = super.onContextItemSelected(menuItem);
					break;
				}
			}
		}
		else
		{
			// Not handled -- call to super
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}
	
	// First step for sounds on Android M and later. It remembers the request and explains it; a
	// positive answer opens the system write-settings screen for this package with request code
	// 50, and onActivityResult picks up from there.
	private void promptWriteSettingsPermission(final int type, final int menuItemIndex)
	{
		// Remember what we want to do and what we're doing it to
		this.pendingPermissionType = type;
		this.pendingTrackIndex = menuItemIndex;
		
		final String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelvodor.atha"));
						Audio166160.this.startActivityForResult(intent, 50);
						
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						
						Audio166160.this.pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				Audio166160.this.pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	// The result code is not consulted; canWriteSettings is checked again because that is the only
	// reliable sign the user granted access. On success the remembered request continues to the
	// storage check.
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				// We already know what they wanted to do, so do it now.
				if (this.pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					this.applySoundWithPermission(this.pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				this.pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// An empty grantResults array, which happens when the request is interrupted, counts as a
	// denial. Whatever the outcome, including codes passed to super, the pending pair is cleared
	// at the end.
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_WRITE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			case PERMISSION_WRITE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			case PERMISSION_WRITE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				// Let super handle permission types we don't know about
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		this.pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	// Returning to an expandable screen re-checks the manager. Status EXPANDED triggers a new
	// expansion, and status SAVED reloads the file if it is under a day old.
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (this.playlistExpandable)
		{
			AdHelper.refreshAds();
			
			final PlaylistStatus status = Audio166160_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylistWithMaxAge(86400000L);
			}
		}
	}
	
	// Cancels an unfinished metadata lookup so it cannot post results to a destroyed activity, and
	// drops references to the item and the service.
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		
		this.pendingTrackItem = null;
		this.audioService = null;
	}
	
	// Creates the two track-info dialogs. Cancelling the spinner stops the lookup and removes the
	// dialog, so the next showDialog builds a fresh one. The info view is kept in trackInfoView
	// for onPrepareDialog and onSaveInstanceState.
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Everything is reset only when a task is actually running; cancelling
						// after the task has finished leaves state alone.
						if (Audio166160.this.infoTask != null)
						{
							Audio166160.this.infoTask.cancel(true);
							Audio166160.this.infoTask = null;
							Audio166160.this.pendingTrackItem = null;
							Audio166160.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				final LayoutInflater inflater = LayoutInflater.from(this);
				
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which)
					{
						// Both closing paths clear the flag, so a later rotation does not reopen
						// the dialog.
						Audio166160.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialogInterface)
					{
						Audio166160.this.showingTrackInfo = false;
					}
				}).create();
				
				break;
			}
			default:
				// Perhaps a dialog handled by a super class?
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	// Runs on every showDialog. For the info dialog it fills the cached view; for the spinner it
	// starts the metadata lookup, so reopening the spinner always begins a new lookup.
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		TextView titleTextView;
		View headingView;
		View divider;
		TextView textView;

		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
			{
				// The view is filled only while the dialog is meant to show, and only once the
				// inflated view exists.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					
					if (titleTextView != null)
					{
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							titleTextView.setText(this.trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					headingView = this.trackInfoView.findViewById(R.id.artist_heading);
					divider = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					
					// Artist, album, year, stream status and description each follow the same
					// rule: heading, divider and text are shown together when the value is
					// non-empty and hidden together otherwise.
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = this.trackInfoView.findViewById(R.id.album_heading);
					divider = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = this.trackInfoView.findViewById(R.id.year_heading);
					divider = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = this.trackInfoView.findViewById(R.id.description_heading);
					divider = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the freshly filled text
								// has been laid out; scrolling earlier would clamp to the old
								// content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audio166160.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem trackItem = this.pendingTrackItem;
				
				if (trackItem != null)
				{
					// Live streams get a network metadata lookup unless their URL equals
					// lastBadHtml, in which case the dialog opens right away with an empty result.
					if (trackItem.type.isLiveStream())
					{
						// Some streams never have URLs for metadata lookups
						if (this.isNewHtml(trackItem.uri))
						{
							// Get the info for the live stream
							final AudioTrackCallback callback = new AudioTrackCallback(this, trackItem);
							ArtworkTask artworkTask = new ArtworkTask(callback);
							this.infoTask = artworkTask;
							artworkTask.execute(trackItem.uri);
						}
						else
						{
							this.showTrackInfo(trackItem, AudioInfoResult.empty());
						}
					}
					else
					{
						// Local tracks are read by one of two tasks: AssetInfoTask gets a
						// descriptor for bundled assets, and FileInfoTask gets the URL for
						// anything else. Both report back through the same callback.
						AudioInfoReadyCallback callback = new AudioInfoReadyCallback(this, trackItem);
						
						if (trackItem.isAsset())
						{
							AssetInfoTask audioInfoTask = new AssetInfoTask(callback);
							this.infoTask = audioInfoTask;
							
							try
							{
								String assetPath;
								final String subPath = trackItem.uri;
								final String assetFolder = this.playlist.folder;
								
								// The asset path is the playlist's asset folder joined to the
								// item's relative URL; for example, folder "music" and URL "a.mp3"
								// give "music/a.mp3". An empty or null folder uses the URL alone.
								if (assetFolder != null && !"".equals(assetFolder))
								{
									assetPath = assetFolder + "/" + subPath;
								}
								else
								{
									assetPath = subPath;
								}
								
								audioInfoTask.execute(this.getAssets().openFd(assetPath));
							}
							catch (IOException e)
							{
								// openFd throws IOException when the asset cannot be opened as a
								// descriptor. The lookup state is cleared, and a fallback task is
								// posted so the dialog still gets an answer.
								e.printStackTrace();
								this.infoTask = null;
								this.pendingTrackItem = null;
								
								if (handler != null)
								{
									handler.post(new AudioInfoFallbackTask(this, trackItem));
								}
							}
						}
						else
						{
							FileInfoTask audioInfoTask = new FileInfoTask(callback);
							this.infoTask = audioInfoTask;
							audioInfoTask.execute(trackItem.uri);
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new AudioInfoErrorTask(this));
				}
				break;
			}
		}
	}
	
	// Makes the index current in our playlist and starts that track. Nothing happens unless the
	// adapter returns an item and a service is known. The service receives our playlist before the
	// PLAY intent, so TRACK_INDEX refers to our list.
	private void playTrackAt(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem clickedItem = null;
		
		if (adapter != null)
		{
			clickedItem = adapter.getItem(index);
		}
		
		if (clickedItem != null && this.audioService != null)
		{
			// Make sure the player has our playlist before we have it play a track.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			
			this.audioService.setResumePlayback(false);
			
			// Create an intent customized for the specified track index.
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			// Supply in extra the index of the track you want to start playing.
			intent.putExtra("com.pelvodor.atha.extra.TRACK_INDEX", index);
			
			this.startService(intent);
			
			// Nulling the title reference makes updateSeekBar look it up again and fill in the new
			// track's title.
			this.trackTitleView = null;
			
			// If not yet bound, the PLAY intent is also used to bind, and onServiceConnected syncs
			// the UI. When already bound, the sync happens here immediately.
			if (!this.serviceBound)
			{
				this.serviceStarting = true;
				this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				// If it is "bound" already, then we can update the state manually
				this.updateSeekBar();
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		// Saving in onPause means the list position and track survive even if the process is
		// killed before onStop.
		super.onPause();
		
		// Save the state of the list and which song was playing
		this.savePlaybackPrefs();
		this.retainingInstance = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	// Null never counts as new. Otherwise a URL is new when it differs from lastBadHtml, and only
	// then is a live-stream lookup started.
	private boolean isNewHtml(final String testHtml)
	{
		return testHtml != null && !testHtml.equals(this.lastBadHtml);
	}
	
	// The lookup has answered: nothing is left to cancel or to restore after a rotation.
	void finishTrackInfoRequest()
	{
		this.infoTask = null;
		this.pendingTrackItem = null;
	}
	
	// Closes an info dialog that is still up, so the next showDialog builds it with the new info.
	@SuppressWarnings("deprecation")
	void dismissTrackInfoDialog()
	{
		this.removeDialog(DIALOG_TRACK_INFO);
	}
	
	// Lookup tasks call this when results are ready. It clears the in-flight state at once, then
	// posts the UI work to the main thread: the spinner is removed, the info fields are built, and
	// the info dialog is shown.
	@SuppressWarnings("deprecation")
	void showTrackInfo(final AudioItem audioItem, final AudioInfoResult audioInfoResult)
	{
		this.infoTask = null;
		this.pendingTrackItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the progress spinner dialog if it is up
					Audio166160.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// Check if we got any results
					if (audioInfoResult == null || audioInfoResult == AudioInfoResult.empty())
					{
						// No stream metadata: show only the track title
						Audio166160.this.trackInfoTitle = audioItem.title;
						Audio166160.this.trackInfoShoutcast = "";
					}
					else
					{
						final String newLine = System.getProperty("line.separator");

						String value = audioInfoResult.getStreamTitle();
						
						if (value.length() > 0)
						{
							// A found song title goes under the item title after a blank line; for
							// example, "Radio" and "Song X" give "Radio", an empty line, then
							// "Song X".
							Audio166160.this.trackInfoTitle = audioItem.title + newLine + newLine + audioInfoResult.getStreamTitle();
						}
						else
						{
							Audio166160.this.trackInfoTitle = audioItem.title;
						}
						
						value = "";
						
						// Any non-zero status counts as online. The stream section then
						// lists listeners, peak, maximum and bitrate, one value per line with no
						// trailing separator.
						if (audioInfoResult.status != 0)
						{
							value += Audio166160.this.getString(R.string.metadata_status_online) + newLine;
						}
						else
						{
							value += Audio166160.this.getString(R.string.metadata_status_offline) + newLine;
						}
						
						value += Audio166160.this.getString(R.string.metadata_current_listeners, audioInfoResult.currentListeners, audioInfoResult.uniqueListeners) + newLine;
						
						value += Audio166160.this.getString(R.string.metadata_peak_listeners, audioInfoResult.peakListeners) + newLine;
						
						value += Audio166160.this.getString(R.string.metadata_max_listeners, audioInfoResult.maxListeners) + newLine;
						
						value += Audio166160.this.getString(R.string.metadata_bitrate, audioInfoResult.bitrate);
						
						Audio166160.this.trackInfoShoutcast = value;
					}
					
					// Artist, album and year are always cleared; only the title, the stream
					// section and the item's description come from this result.
					Audio166160.this.trackInfoArtist = "";
					Audio166160.this.trackInfoAlbum = "";
					Audio166160.this.trackInfoYear = "";
					Audio166160.this.trackInfoDescription = audioItem.description;
					Audio166160.this.trackInfoScrollY = 0;
					Audio166160.this.showingTrackInfo = true;
					
					// Show the track info dialog
					Audio166160.this.showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}
	
	// Binds to AudioService and registers the three receivers. Each is guarded by its own flag or
	// null check, so repeated onStart calls neither bind twice nor register duplicates. The seek
	// bar is synced at the end.
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!this.serviceBound && !this.serviceStarting)
		{
			this.serviceStarting = true;
			
			Intent intent = new Intent("com.pelvodor.atha.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvodor.atha.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		
		if (this.audioServiceReceiver == null)
		{
			// These five service actions are the ones AudioServiceReceiver checks for; a new
			// action must be added both here and there.
			IntentFilter filter = new IntentFilter("com.pelvodor.atha.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvodor.atha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvodor.atha.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvodor.atha.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvodor.atha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioServiceReceiver = new AudioServiceReceiver();
			
			if (this.audioServiceReceiver != null)
			{
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvodor.atha.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvodor.atha.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (this.setRingtoneReceiver != null)
			{
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		
		// The manager actions are scoped to this screen's prefix, so broadcasts meant for another
		// playlist screen are not received.
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (this.playlistManagerReceiver != null)
			{
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updateSeekBar();
	}

	// Mirrors onStart. It saves the playlist unless the manager is busy, cancels the sync task,
	// unbinds, unregisters every receiver, and drops view references, so the cached views are
	// looked up again on the next start.
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Audio166160_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}
		
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		if (this.serviceBound || this.serviceStarting)
		{
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.setRingtoneReceiver != null)
		{
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null)
		{
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		this.trackTitleView = null;
		this.seekBar = null;

		// Clears any spinner or deferred spinner request while the screen is hidden.
		this.hideProgressSpinner();
	}

	// A swatch of -1 leaves the controls background unchanged. The title color is always passed
	// on, and -1 there again means colors come from the toolbar theme.
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int titleColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		
		this.applyThemeColors(titleColor);
	}

	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			final int viewId = v.getId();
			
			// Play always hands the service our playlist and resumes at the playlist's current
			// index, or 0 when there is no playlist.
			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					// Make sure the player has our playlist before we have it play a track.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					// Create an intent customized for the specified track index.
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Supply in extra the index of the track you want to start playing.
					int index = 0;
					
					if (this.playlist != null)
					{
						index = this.playlist.getCurrentIndex();
					}
					
					intent.putExtra("com.pelvodor.atha.extra.TRACK_INDEX", index);
					intent.putExtra("com.pelvodor.atha.extra.PLAYER_TYPE", 0);

					this.startService(intent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				
			}
			else if (viewId == R.id.stop)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				
			}
			else if (viewId == R.id.prev)
			{
				// Check if the service is playing our playlist
				if (this.isPlayingOurPlaylist())
				{
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else
				{
					// The player isn't playing our playlist... manually update the UI.
					if (this.playlist != null)
					{
						this.playlist.moveToPrevious();
						
						// Tell the view the data is different
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			}
			else if (viewId == R.id.next)
			{
				// Check if the service is playing our playlist
				if (this.isPlayingOurPlaylist())
				{
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else
				{
					// The player isn't playing our playlist... manually update the UI.
					if (this.playlist != null)
					{
						this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						
						// Tell the view the data is different
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Change the shuffle mode
				if (this.getShuffleMode() == Playlist.PlayMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Change the repeat mode
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				
				switch (repeatMode)
				{
					// Off -> One
					case OFF:
					{
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					
					// One -> All
					case ONE_TRACK:
					{
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					
					// All -> Off
					case ALL_TRACKS:
					{
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					
					default:
						break;
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause resets
		// it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Hands the fresh playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist freshPlaylist)
	{
		if (this.audioService != null && freshPlaylist != null)
		{
			final Playlist audioServicePlaylist = this.audioService.getPlaylist();
			
			if (audioServicePlaylist != null)
			{
				Playlist.checkState();
				
				// Matching our old playlist means nothing has changed, so the index search is
				// skipped and only the state is copied.
				if (!audioServicePlaylist.contentEquals(this.playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(freshPlaylist))
					{
						return;
					}
					
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					
					// The service's own index is used only if it still points at the item being
					// played; otherwise the item is searched in the fresh list, and an item that
					// cannot be found leaves the fresh list's index unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
					{
						final AudioItem currentItem = this.audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							trackIndex = freshPlaylist.indexOf(currentItem);
							
							if (trackIndex == -1)
							{
								trackIndex = freshPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					
					if (freshPlaylist.isValidIndex(trackIndex))
					{
						freshPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				freshPlaylist.playerState = this.audioService.getState();
			}
			
			this.audioService.setPlaylist(freshPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	// True if the cache service has an existing file for the given URL.
	private boolean isCachedFileExisting(final String audioItemUrl)
	{
		return this.cacheService != null && audioItemUrl != null && audioItemUrl.length() > 0
				&& new File(this.cacheService.getFilePath(audioItemUrl)).exists();
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs once the bind completes. It adopts the service, syncs the controls, starts blinking
		// if paused, and reconciles playlists: a non-empty service playlist that is the same as
		// ours replaces ours, while an empty or null one is given ours.
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get AudioService
			final ServiceBinder binder = (ServiceBinder) service;
			
			Audio166160.this.audioService = (AudioService) binder.serviceRef.get();
			Audio166160.this.serviceBound = true;
			
			Audio166160.this.updateSeekBar();
			
			if (Audio166160.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (Audio166160.this.blinkHelper != null)
				{
					Audio166160.this.blinkHelper.start();
				}
			}
			
			// Check if we should update the audio service's playlist object
			if (Audio166160.this.playlist != null && Audio166160.this.audioService != null)
			{
				final Playlist audioServicePlaylist = Audio166160.this.audioService.getPlaylist();
				
				// If there is a playlist in the service that isn't empty...
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// Check if the service is playing our playlist
					if (Audio166160.this.playlist.isSamePlaylist(audioServicePlaylist))
					{
						// Service has our playlist; use the service's instance.
						Audio166160.this.playlist = audioServicePlaylist;
						Audio166160.this.audioService.startPosition = 0;
						Audio166160.this.audioService.setResumePlayback(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) Audio166160.this.recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					Audio166160.this.audioService.setPlaylist(Audio166160.this.playlist);
					Audio166160.this.audioService.startPosition = 0;
					Audio166160.this.audioService.setResumePlayback(false);
				}
				
				// A pending sync now starts track 0, since the service has only just become
				// available.
				if (Audio166160.this.pendingPlaylistSync)
				{
					Audio166160.this.playTrackAt(0);
					Audio166160.this.pendingPlaylistSync = false;
				}
				
			}
			
			// The shuffle and repeat indicators are redrawn from the stored modes; nothing is applied
			// to the service here.
			Audio166160.this.updateShuffleIndicator(Audio166160.this.getShuffleMode());
			
			Audio166160.this.updateRepeatIndicator(Audio166160.this.getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			Audio166160.this.serviceBound = false;
		}
	};

	// On connect it records the cache service and tells it which database this screen uses. On
	// disconnect it clears the bound flag and the loader.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService
			ServiceBinder binder = (ServiceBinder) service;
			
			Audio166160.this.cacheService = (AudioCacheService) binder.serviceRef.get();
			Audio166160.this.cacheBound = true;
			
			// Let the cache service know the name of the cache database for this activity.
			Audio166160.this.cacheService.switchCache("Audio166160_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			Audio166160.this.cacheBound = false;
			Audio166160.this.playlistLoader = null;
		}
	};

	/**
	 * Brings the cache state of the playlist's tracks in line with the files on disk
	 * and with what the audio service is currently playing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground dereferences this without a null check, so it must be assigned before
		 * execute.
		 */
		Audio166160 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateList;
			
			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				// Caching settings are read once per pass, so one run applies a consistent policy
				// to every row.
				final boolean cachingEnabled = CachePreferences.isCacheEnabled();
				final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				
				if (this.activity.audioService != null)
				{
					final boolean ourPlaylistIsPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared against
					// instead of the service's item.
					final AudioItem playingItem = ourPlaylistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int listSize = this.activity.playlist.size();
					
					updateList = false;
					
					// Checking isCancelled on every iteration lets onStop's cancel end the walk
					// early.
					for (int index = 0; index < listSize && !this.isCancelled(); index++)
					{
						final AudioItem audioItem = this.activity.playlist.getItem(index);
						
						if (audioItem != null)
						{
							final String audioItemUrl = audioItem.uri;
							final boolean playingItemHit = audioItem.isSameAs(playingItem);
							
							if (this.activity.cacheService.hasItem(audioItemUrl))
							{
								final CacheItem cacheItem = this.activity.cacheService.getItem(audioItemUrl);
								
								// Forget downloads whose file is gone or when caching is off
								if (cacheItem.downloaded && !(cachingEnabled && this.activity.isCachedFileExisting(audioItemUrl)))
								{
									this.activity.cacheService.setSaved(audioItemUrl, false);
									updateList = true;
								}
								
								final CacheItem.CacheState cacheState = cacheItem.state;
								
								// With auto-download on, queued cacheable tracks start downloading
								// without autoplay; live streams are skipped.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										this.activity.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!ourPlaylistIsPlaying || !playingItemHit))
								{
									// Not the track being played any more
									this.activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
							
							// The played row's cache state follows the service: STREAMING or
							// PLAYING while playing, depending on isStreaming, and PAUSED when
							// paused.
							if (ourPlaylistIsPlaying && playingItemHit)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheState.STREAMING);
										updateList = true;
									}
									else
									{
										this.activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheState.PLAYING);
										updateList = true;
									}
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else
				{
					final int listSize = this.activity.playlist.size();
					
					updateList = false;
					
					for (int index = 0; index < listSize && !this.isCancelled(); index++)
					{
						final AudioItem audioItem = this.activity.playlist.getItem(index);
						
						if (audioItem != null)
						{
							final String audioItemUrl = audioItem.uri;
							
							if (this.activity.cacheService.hasItem(audioItemUrl)
									&& this.activity.cacheService.getItem(audioItemUrl).downloaded
									&& !(cachingEnabled && this.activity.isCachedFileExisting(audioItemUrl)))
							{
								this.activity.cacheService.setSaved(audioItemUrl, false);
								updateList = true;
							}
						}
					}
				}
			}
			else
			{
				updateList = false;
			}
			
			// The flag is returned boxed; onPostExecute redraws the rows only when some cache
			// state changed.
			return Boolean.valueOf(updateList);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean updateList = (Boolean) result;
			
			// Cancellation is checked again on the UI thread, and a missing RecyclerView skips the
			// redraw.
			if (!this.isCancelled() && updateList && this.activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Receives playback state broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the action from the intent
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another playlist's events never touch these controls.
			if (Audio166160.this.isPlayingOurPlaylist())
			{
				if ("com.pelvodor.atha.broadcast.STATE_CHANGED".equals(action))
				{
					String status = intent.getStringExtra("com.pelvodor.atha.extra.STATE");
					
					// Based on the new state, update the controls.
					switch (AudioService.PlaybackState.valueOf(status))
					{
						case Playing:
						{
							// Playing re-syncs the seek bar, which restarts the progress loop; the
							// blink stops, and the time label is forced visible in case a blink
							// tick had hidden it.
							Audio166160.this.updateSeekBar();
							Audio166160.this.updatePlayPauseButtons(true);
							if (Audio166160.this.blinkHelper != null)
							{
								if (Audio166160.this.currentTimeView != null)
								{
									Audio166160.this.blinkHelper.stop();
									Audio166160.this.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						
						case Preparing:
						{
							// Preparing shows the new title and resets the position to zero before
							// any audio is ready.
							if (Audio166160.this.audioService != null)
							{
								final String audioTrackTitle = Audio166160.this.audioService.getNowPlayingText();
								Audio166160.this.setTrackTitle(audioTrackTitle);
							}
							
							Audio166160.this.updatePlayPauseButtons(true);
							
							if (Audio166160.this.blinkHelper != null)
							{
								if (Audio166160.this.currentTimeView != null)
								{
									Audio166160.this.blinkHelper.stop();
									Audio166160.this.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							
							if (Audio166160.this.seekBar != null)
							{
								Audio166160.this.seekBar.setProgress(0);
							}
							
							Audio166160.this.setCurrentTimeText("0:00");
							break;
						}
						
						case Paused:
						{
							Audio166160.this.updatePlayPauseButtons(false);
							if (Audio166160.this.blinkHelper != null)
							{
								Audio166160.this.blinkHelper.start();
							}
							break;
						}
						
						case Stopped:
						{
							// The seek bar is looked up again if needed, since a stop can arrive
							// after onStop cleared the reference.
							if (Audio166160.this.seekBar == null)
							{
								Audio166160.this.seekBar = (SeekBar) Audio166160.this.findViewById(R.id.seekbar);
							}
							
							if (Audio166160.this.seekBar != null)
							{
								Audio166160.this.seekBar.setProgress(0);
							}
							
							Audio166160.this.setCurrentTimeText("0:00");
							Audio166160.this.updatePlayPauseButtons(false);
							
							if (Audio166160.this.blinkHelper != null)
							{
								// Restore visibility if it isn't visible.
								if (Audio166160.this.currentTimeView != null)
								{
									Audio166160.this.blinkHelper.stop();
									Audio166160.this.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							
							// Clear the track title
							if (Audio166160.this.statusText != null && !Audio166160.this.statusText.equals(Audio166160.this.getString(R.string.no_track)))
							{
								Audio166160.this.setTrackTitle("");
							}
							
							break;
						}
						
						default:
							break;
					}
					
					// Rows are redrawn after every state change so their playing markers update.
					RecyclerView.Adapter adapter = Audio166160.this.recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.pelvodor.atha.broadcast.POSITION_CHANGED".equals(action))
				{
					if (Audio166160.this.seekBar != null)
					{
						// A missing position extra is treated as 0.
						int seekPosition = intent.getIntExtra("com.pelvodor.atha.extra.SEEK_POSITION", 0);
						
						Audio166160.this.seekBar.setProgress(seekPosition);
						Audio166160.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
				}
				else if ("com.pelvodor.atha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String trackTitle = intent.getStringExtra("com.pelvodor.atha.extra.NOW_PLAYING_TEXT");
					
					// An empty now-playing text becomes the no_track string. Once playback is
					// stopped, a real title is blanked unless the no_track text is already shown.
					if (trackTitle == null || trackTitle.length() == 0)
					{
						trackTitle = Audio166160.this.getString(R.string.no_track);
					}
					else if (Audio166160.this.audioService != null && Audio166160.this.audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (Audio166160.this.statusText != null && !Audio166160.this.statusText.equals(Audio166160.this.getString(R.string.no_track)))
						{
							trackTitle = "";
						}
					}
					
					Audio166160.this.setTrackTitle(trackTitle);
				}
				else if ("com.pelvodor.atha.broadcast.ERROR".equals(action))
				{
					// An error message replaces the track title; a broadcast without a message
					// changes nothing.
					String message = intent.getStringExtra("com.pelvodor.atha.extra.ERROR_MESSAGE");
					
					if (message != null)
					{
						Audio166160.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives status broadcasts from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the action from the intent
			final String action = intent.getAction();
			
			if ("com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares against the old list. A
				// service with no playlist also counts, meaning it will be given the fresh one.
				boolean ourPlaylistIsPlaying = Audio166160.this.audioService != null && (Audio166160.this.audioService.getPlaylist() == null || Audio166160.this.audioService.getPlaylist().isSamePlaylist(Audio166160.this.playlist));
				
				// Load the new playlist from the playlist manager
				final Playlist.RepeatMode repeatMode = Audio166160.this.getRepeatMode();
				final Playlist.PlayMode playMode = Audio166160.this.getShuffleMode();
				// The freshly loaded list takes the preferred repeat and shuffle modes, is
				// reconciled with the service and shown, and is then saved back so the file holds
				// the merged modes.
				final Playlist freshPlaylist = Audio166160_PlaylistManager.getCurrentPlaylist();
				
				if (freshPlaylist != null)
				{
					Audio166160.this.playlist = freshPlaylist;
					Audio166160.this.playlist.repeatMode = repeatMode;
					Audio166160.this.playlist.playMode = playMode;
					Audio166160.this.syncServicePlaylist(Audio166160.this.playlist);
					Audio166160.this.refreshTrackList();
					
					// Update shuffle mode indicator
					Audio166160.this.updateShuffleIndicator(Audio166160.this.getShuffleMode());
					
					// Update repeat mode indicator
					Audio166160.this.updateRepeatIndicator(Audio166160.this.getRepeatMode());

					Audio166160.this.savePlaylist();

					if (ourPlaylistIsPlaying)
					{
						Audio166160.this.audioService.setPlaylist(Audio166160.this.playlist);
						Audio166160.this.audioService.startPosition = 0;
					}
					
					// Reflect the current playing state
					Audio166160.this.updateSeekBar();
					
					if (Audio166160.this.audioService != null)
					{
						if (Audio166160.this.isPlayingOurPlaylist())
						{
							if (Audio166160.this.audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (Audio166160.this.blinkHelper != null)
								{
									Audio166160.this.blinkHelper.start();
								}
							}
						}
					}
				}
			}
			else if ("com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand it again
				expandPlaylist();
			}
			else if ("com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for a loaded playlist, except the manager already saved it and
				// blinking is not restarted; the spinner is hidden whether or not a playlist came
				// back.
				boolean ourPlaylistIsPlaying = Audio166160.this.audioService != null && (Audio166160.this.audioService.getPlaylist() == null || Audio166160.this.audioService.getPlaylist().isSamePlaylist(Audio166160.this.playlist));
				
				// Load the new playlist from the playlist manager
				final Playlist.RepeatMode repeatMode = Audio166160.this.getRepeatMode();
				final Playlist.PlayMode playMode = Audio166160.this.getShuffleMode();
				final Playlist freshPlaylist = Audio166160_PlaylistManager.getCurrentPlaylist();
				
				if (freshPlaylist != null)
				{
					Audio166160.this.playlist = freshPlaylist;
					Audio166160.this.playlist.repeatMode = repeatMode;
					Audio166160.this.playlist.playMode = playMode;
					Audio166160.this.syncServicePlaylist(Audio166160.this.playlist);
					Audio166160.this.refreshTrackList();
					
					// Update shuffle mode indicator
					Audio166160.this.updateShuffleIndicator(Audio166160.this.getShuffleMode());
					
					// Update repeat mode indicator
					Audio166160.this.updateRepeatIndicator(Audio166160.this.getRepeatMode());

					if (ourPlaylistIsPlaying)
					{
						Audio166160.this.audioService.setPlaylist(Audio166160.this.playlist);
						Audio166160.this.audioService.startPosition = 0;
					}
				}
				
				Audio166160.this.hideProgressSpinner();
			}
			else if ("com.pelvodor.atha.Audio166160.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The ERROR branch reacts only to ERROR_EXPANDING, by hiding the spinner; valueOf
				// throws on an unknown status name.
				String statusCode = intent.getStringExtra("com.pelvodor.atha.PlaylistManager.extra.STATUS");
				
				if (statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					
					switch (status)
					{
						case ERROR_EXPANDING:
							Audio166160.this.hideProgressSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives status broadcasts from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

}
