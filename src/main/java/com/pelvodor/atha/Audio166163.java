/*
 * Shows one audio playlist with play, pause, previous, next, shuffle and repeat controls, a seek
 * bar and a track list, and drives playback through a bound AudioService. The playlist is built
 * from resource arrays in onCreate or requested from a playlist manager service, whose broadcasts
 * PlaylistManagerReceiver installs, syncs to the audio service and shows through refreshList.
 * onStart binds the audio service and registers receivers that mirror its state on the controls;
 * onStop saves, unbinds and unregisters, and the play and repeat modes persist in shared
 * preferences. Track info runs from the context menu through a progress dialog whose preparation
 * starts a lookup task. Setting a ringtone, notification or alarm passes a write-settings check
 * and a storage-permission request before SetRingtoneService is started.
 */
package com.pelvodor.atha;

import android.Manifest;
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

import com.pelvodor.atha.AudioService.PlaybackState;
import com.pelvodor.atha.CacheItem.CacheState;
import com.pelvodor.atha.Playlist.PlayMode;
import com.pelvodor.atha.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for its own control buttons and the adapter's selection and
 * context-menu callbacks, so the PlaylistAdapter created in refreshList reports taps and
 * long-presses straight back here.
 */
public class Audio166163 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener
{

  /**
   * Key in this activity's own preferences (getPreferences) for the first fully visible list row;
   * savePlaybackState writes it and refreshList scrolls back to it.
   */
  private static final String PREF_LIST_INDEX = "listIndex";
  /**
   * Opens the parenthesized artist, album and year part that formatTrackTitle appends after a
   * title.
   */
  private static final String TITLE_TEMPLATE = " (";
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to continue a
   * waiting sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Codes 1 to 3 serve as context-menu group ids, runtime-permission request codes and
   * pendingRequestCode values alike; they are not RingtoneManager type constants.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;
  /**
   * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static boolean firstLaunch = true;
  /**
   * Static, so one checker is shared by every instance of this activity and survives recreation.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * When true, the first track is started once both the playlist and the service are present;
   * onServiceConnected and refreshList each reset it after acting on it.
   */
  private boolean resumeOnLoad;
  /**
   * Decides whether the playlist comes from the playlist manager (load, expand, save) or is built
   * from resource arrays; it also gates saving in onStop and reloading in onRestart, and is kept
   * in the saved state.
   */
  private boolean playlistExpandable;
  /**
   * True from showTrackInfoLater until the info dialog is dismissed or cancelled; onPrepareDialog
   * fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Set when the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu then shows it.
   */
  private boolean progressPending;
  /**
   * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when false.
   */
  private boolean needRefreshAction;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Taken from the binder in onServiceConnected and nulled in onDestroy, so callers check it
   * before use.
   */
  private AudioService audioService;
  /**
   * serviceBinding marks a bind call whose connection has not arrived yet; onStart skips binding
   * while either flag is set, and onStop unbinds when either is set, then clears both.
   */
  private boolean serviceBound;
  private boolean serviceBinding;

  /**
   * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so a
   * null field means it is not registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheRefreshTask cacheTask;
  private CacheLoadCallback playlistLoader;

  /**
   * Read from the podcast preferences on every onStart.
   */
  private PlayerType playerType;

  private int swatchColor;

  /**
   * Playlist shown in the list. It may be a different instance from the service's; isSamePlaylist,
   * not identity, decides whether the two correspond.
   */
  private Playlist playlist;

  /**
   * -1 means no sound request is waiting; otherwise one of codes 1 to 3, kept while permission
   * dialogs or the settings screen are open.
   */
  private int pendingRequestCode;

  /**
   * Track the waiting sound request applies to, or -1; always set and cleared together with
   * pendingRequestCode.
   */
  private int pendingTrackIndex;

  /**
   * The refresh menu item, or null when the menu is not built or the item was removed;
   * showRefreshProgress and hideRefreshProgress touch it only when non-null.
   */
  private MenuItem refreshItem;

  /**
   * Inflated once in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its children.
   */
  private View trackInfoView;

  /**
   * The trackInfo text fields feed the info dialog; onPrepareDialog hides any section whose field
   * is null or empty, and all of them are kept in the saved state.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Track whose info is being fetched; non-null means a lookup was requested and has not answered.
   * It is saved as a Parcelable so a recreated activity still sees it.
   */
  AudioItem pendingItem;

  /**
   * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy.
   */
  TrackInfoTask infoTask;

  /**
   * URI whose live-stream lookup last failed; isNewHtml skips a new lookup for it. Volatile, so a
   * write from another thread is seen by the main thread.
   */
  volatile String lastBadHtml;

  /**
   * Vertical scroll of the description, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog; reset to 0 for each new info.
   */
  int trackInfoScrollY;

  /**
   * -1 until onCreate resolves it; names the app in share text.
   */
  int sourceId;

  /**
   * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
   * behind it.
   */
  private Toast toast;

  /**
   * Tint for enabled controls and for mode indicators that are on; inactiveColor tints indicators
   * whose mode is off.
   */
  private int activeColor;

  private int inactiveColor;

  /**
   * Last text given to setTrackTitle; kept even when the title view is missing and restored after
   * recreation.
   */
  private String statusText;

  /**
   * Each flag enables one context-menu action; all start true in the constructor and nothing shown
   * here changes them.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuEnabled;

  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Next visibility the blink runnable applies; flips on every run.
   */
  private boolean blinkVisible;
  /**
   * Created in the constructor, so it posts to the thread that built the activity.
   */
  private final Handler handler;
  private BlinkHelper blinker;

  /**
   * -1 until onCreate reads the display rotation.
   */
  private int lastRotation;

  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;

  /**
   * Self-rescheduling runnable that moves the seek bar once per second while playing.
   */
  private Runnable progressUpdater;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  public Audio166163()
  {
    // -1 marks the request fields and the source id as unset; the two colors are replaced by
    // applyThemeColors from onCreate and onToolbarSwatchReady.
    sourceId = -1;
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    activeColor = 0xDFFFFFFF;
    inactiveColor = 0xDFFFFFFF;
    serviceBound = false;
    serviceBinding = false;
    ringtoneEnabled = true;
    notificationEnabled = true;
    alarmEnabled = true;
    shareEnabled = true;
    shareMenuEnabled = true;
    blinkVisible = false;
    handler = new Handler();
    lastRotation = -1;
    // Binder connection to AudioService, used by onStart and playTrackAt.
    audioConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
        // The binder is cast to ServiceBinder and the service is obtained through its serviceRef.
        ServiceBinder serviceBinder = (ServiceBinder)service;
        audioService = (AudioService)serviceBinder.serviceRef.get();
        serviceBound = true;
        updateSeekBar();
        // Reattaching to a paused service restarts the blinking elapsed time.
        if(audioService.getState() == PlaybackState.Paused && blinker != null)
          blinker.start();
        if(playlist != null && audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A service with no tracks takes this playlist without resuming, so it has something to
          // play when play is pressed.
          if(servicePlaylist == null || servicePlaylist.size() == 0)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
          } else
          if(playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
          // A pending resumeOnLoad starts track 0 once both sides are ready and is then consumed.
          if(resumeOnLoad)
          {
            playTrackAt(0);
            resumeOnLoad = false;
          }
        }
        // Icons are refreshed after binding; both getters read the saved modes first.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
      }

      public final void onServiceDisconnected(ComponentName name)
      {
        serviceBound = false;
      }

    };
    cacheConnection = new ServiceConnection()
    {

      // Connection to the cache service; cacheService stays null until it arrives, and download,
      // delete and cancel actions then fall back to intents or are skipped.
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        ServiceBinder serviceBinder = (ServiceBinder)service;
        cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
        cacheServiceBound = true;
        // The service switches to this cache index file on every connect. Its name pairs with this activity's
        // playlist file name.
        cacheService.switchCache("Audio166163_cache.dat");
      }

      public final void onServiceDisconnected(ComponentName name)
      {
        // Losing the cache service also drops playlistLoader.
        cacheServiceBound = false;
        playlistLoader = null;
      }

    };
    // toggles the elapsed time view on and off
    blinker = new BlinkHelper(new Runnable() {
      // Each run flips the elapsed-time view, so two runs make one full blink; it does nothing
      // before the view has been found.
      public final void run()
      {
        if(currentTimeView == null)
          return;
        if(blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }

    });
    progressUpdater = new Runnable() {
      public final void run()
      {
        // Does nothing without a service, and stops rescheduling itself once the service is no
        // longer playing, so updateSeekBar must post it again to resume.
        if(audioService != null)
        {
          if(seekBar == null)
            return;
          int seekPosition = audioService.getCurrentPosition();
          // -1 from getCurrentPosition means no position; the label then reads 0:00.
          if(seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatTime(seekPosition));
          } else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          if(audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }

    };
  }

  /**
   * Builds the listening text for an item: title, then artist, album and year in parentheses with
   * missing parts left out, then the URI for remote items; an empty title falls back to the URI
   * alone. Example: title "Song", artist "A", no album, year "1999", local file gives "Song (A,
   * 1999)" before it is wrapped in the listening_to string. A null item wraps an empty string.
   */
  private String formatTrackTitle(AudioItem item)
  {
    String s = "";
    if(item != null)
    {
      s = item.title;
      if(s != null && s.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parenthesized part appears only when at least one of the three parts is non-empty,
        // so "()" is never added.
        if(hasArtist || hasAlbum || hasYear)
        {
          s += TITLE_TEMPLATE;
          if(hasArtist)
          {
            s += artist;
            if(hasAlbum)
              s += ", " + album;
            if(hasYear)
              s += ", " + year;
          } else
          if(hasAlbum)
          {
            s += album;
            if(hasYear)
              s += ", " + year;
          } else
          if(hasYear)
            s += year;
          s += ")";
        }
        // Remote items add their URI after a space, so the shared text carries the stream address.
        if(item.isRemote())
        {
          if(s.length() > 0)
            s += " ";
          s += item.uri;
        }
      } else
      {
        if(item.uri != null && item.uri.length() > 0)
          s = item.uri;
        else
          s = "";
      }
    }
    return getString(R.string.listening_to, s);
  }

  /**
   * Storage step of setting a sound, reached once writing settings is allowed. It records the
   * request, then asks for storage permission (showing a rationale first when the platform says
   * so) or, when already granted, sets the sound at once and clears the pending pair. A refused or
   * dismissed rationale clears the pair; a system request continues in onRequestPermissionsResult.
   */
  private void requestStoragePermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if(permissionStatus != PackageManager.PERMISSION_GRANTED)
    {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {

          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch(which){
              case DialogInterface.BUTTON_POSITIVE:
                // The listener reads the pending code, which holds the same value as the
                // requestCode parameter here.
                ActivityCompat.requestPermissions(Audio166163.this, new String[]{
                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }

        }, new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }

        }
        );
      } else
      {
        ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);
      }
    } else //if permissionStatus == 0
    {
      // Each request code maps to its RingtoneManager sound type. The alarm request code (3)
      // differs from TYPE_ALARM (4).
      switch(requestCode)
      {
        case REQUEST_SET_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION );
          break;
        case REQUEST_SET_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON file;
   * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   * maxAgeMillis is forwarded unchanged as the largest accepted file age.
   */
  private void loadPlaylistFile(long maxAgeMillis)
  {
    Intent loadPlaylistIntent = new Intent("com.pelvodor.atha.Audio166163.PlaylistManager.action.LOAD", null, this, Audio166163_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", "Audio166163_playlist.json"); //load file
    loadPlaylistIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis); 
    startService(loadPlaylistIntent);
  }

  /**
   * Fills the info fields from an item and an optional stream lookup result. A null result or the
   * empty() result (compared by reference) gives just the item title. Otherwise the stream's
   * current title follows after a blank line, and a status block lists online state, listeners,
   * peak, maximum and bitrate, one per line. Artist, album and year are always cleared, so those
   * dialog sections stay hidden.
   */
  private void showTrackInfo(AudioItem item, AudioInfoResult result)
  {
    if(result == null || result == AudioInfoResult.empty())
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    } else
    {
      String lineSep = System.getProperty("line.separator");
      String statusString;
      if(result.getStreamTitle().length() > 0)
        trackInfoTitle = item.title + lineSep + lineSep + result.getStreamTitle();
      else
        trackInfoTitle = item.title;
      // Any nonzero status counts as online.
      statusString = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
      statusString += lineSep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
      statusString += lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners);
      statusString += lineSep + getString(R.string.metadata_max_listeners, result.maxListeners);
      statusString += lineSep + getString(R.string.metadata_bitrate, result.bitrate);
      trackInfoShoutcast = statusString;
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Finishes a lookup: the in-flight state is cleared at once, then on the handler's thread the
   * progress dialog is swapped for the info dialog with its scroll reset to the top. Posting lets
   * the call come from any thread.
   */
  void showTrackInfoLater(final AudioItem item, final AudioInfoResult result)
  {
    infoTask = null;
    pendingItem = null;
    if(handler != null)
      handler.post ( new Runnable() {
        public final void run()
        {
          // removeDialog rather than dismissDialog, so the progress dialog is rebuilt and its
          // cancel listener bound again next time.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          showTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }

      }
          );
  }

  // The lookup has answered: nothing is left to cancel or to restore after a rotation.
  void finishTrackInfoRequest()
  {
    infoTask = null;
    pendingItem = null;
  }

  // Descriptions may hold HTML markup; the info dialog shows their plain text.
  @SuppressWarnings("deprecation")
  void filterHtml()
  {
    if(trackInfoDescription != null)
      trackInfoDescription = android.text.Html.fromHtml(trackInfoDescription).toString();
  }

  /**
   * Only the tint marks shuffle as on; SHUFFLE keeps whatever drawable is set, while the other
   * modes also reset the drawable.
   */
  private void updateShuffleIcon(PlayMode mode)
  {
    ImageButton shuffleButt = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleButt != null){ 
		switch (mode) {
		case SEQUENTIAL:
			shuffleButt.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			shuffleButt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

			break;
		case SHUFFLE:
			shuffleButt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleButt.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			shuffleButt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
  }

  /**
   * Applies a play mode to the activity's playlist and to the service's, persists it and toasts.
   * The service playlist is reshuffled only when it is a different instance, since the shared
   * instance was already shuffled through the local reference.
   */
  private void setPlaylistMode(PlayMode mode, String toastText)
  {
    Playlist servicePlaylist = null;
    if(playlist != null)
    {
      playlist.playMode = mode;
      if(mode == PlayMode.SHUFFLE)
        playlist.shuffle();
    }
    if(audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if(servicePlaylist != null)
    {
      servicePlaylist.playMode = mode;
      if(mode == PlayMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist)))
        servicePlaylist.shuffle();
    }
    updateShuffleIcon(mode);
    // Modes are saved in a named preferences file, not this activity's getPreferences file;
    // getPlaylistMode and getRepeatMode read them back. commit writes synchronously.
    SharedPreferences savedPlaylistMode = getSharedPreferences("com.pelvodor.atha.AudioActivity", Context.MODE_PRIVATE);
    if(savedPlaylistMode != null)
    {
      SharedPreferences.Editor editor = savedPlaylistMode.edit();
      if(editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if(toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * ONE_TRACK gets the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable and
   * differ only by tint. The later SRC_IN filter replaces the earlier primary-color filter.
   */
  private void updateRepeatIcon(RepeatMode mode)
  {
    ImageView repeatButt = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatButt != null)
      switch(mode){
        case ALL_TRACKS:
          repeatButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButt.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
          repeatButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
  }

  /**
   * Sets the repeat mode on the service and on the local playlist separately, since they may be
   * different instances, then persists it the same way as setPlaylistMode.
   */
  private void setRepeatMode(RepeatMode mode, String toastText)
  {
    if(audioService != null)
      audioService.setRepeatMode(mode);
    if(playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences savedRepeatMode = getSharedPreferences("com.pelvodor.atha.AudioActivity", Context.MODE_PRIVATE);
    if(savedRepeatMode != null)
    {
      SharedPreferences.Editor editor = savedRepeatMode.edit();
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if(toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; the cancel
   * listener covers back presses and outside taps.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener canceller)
  {

	   new AlertDialog.Builder(this)
      .setMessage(msg)
      .setPositiveButton(android.R.string.ok, clicker)
      .setNegativeButton(android.R.string.cancel, clicker)
      .setOnCancelListener(canceller)
      .create()
      .show();
  }

  /**
   * The pause button shows only when the service is playing and holds this playlist; otherwise
   * play shows, so another playlist's playback looks stopped here. The buttons are looked up
   * lazily and kept.
   */
  private void updatePlayPauseVisibility(boolean isPlaying)
  {
    boolean isPlayState = isPlaying && isPlaylistPlaying();
    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null)
      if(isPlayState)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null)
      if(isPlayState)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  private boolean isNewHtml(String html)
  {
  	// True only for a non-null URI that differs from the last one whose lookup failed.
  	return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Called from CacheRefreshTask on a background thread; true only when the cache service is bound
   * and the file it maps the URI to exists on disk.
   */
  private boolean hasCachedFile(String uri)
  {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * The toast is created once with empty text and then given each new message, so rapid calls
   * replace one another.
   */
  private void showToast(String msg)
  {
    if(msg == null || msg.length() <= 0)
      return;
    if(toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if(toast == null){
    	return;
    } 
    	toast.setText(msg);
        toast.show();
    
  }

  /**
   * Used when the app may not write system settings: after OK it opens the write-settings screen
   * for this package, and onActivityResult then resumes with requestStoragePermission. Cancel or
   * dismissal clears the pending pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      public final void onClick(DialogInterface dialog, int which)
      {
        switch(which)
         {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.pelvodor.atha"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

              break;

            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;

            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            
         }
      }

    }, new DialogInterface.OnCancelListener() {

      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }

    } );
  }

  // keeps the service playlist's current track and state when the playlist is replaced
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Callers set the playlist field to newPlaylist before calling, so contentEquals compares the
    // service playlist with the new one; identical content needs no index repair.
    if(audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null)
      {
        Playlist.checkState();
        if(!servicePlaylist.contentEquals(playlist))
        {
          // A service playlist that is not the same list as the new one is left alone, and
          // newPlaylist is not handed over.
          if(!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // The service's index is trusted only if it still points at the item the service is
          // playing; otherwise that item is searched in the new list by item, then by URI.
          // Example: the service plays X at a stale index 3 and the new list holds X at 5, so
          // index 5 is set. A search that finds nothing leaves -1, which is not applied.
          int position = servicePlaylist.getCurrentIndex();
          if(position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
          {
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if(nowPlayingItem != null)
            {
              position = newPlaylist.indexOf(nowPlayingItem);
              if(position == -1)
                position = newPlaylist.indexOfUri(nowPlayingItem.uri);
            } else
            {
              position = -1;
            }
          }
          if(newPlaylist.isValidIndex(position))
            newPlaylist.setCurrentIndex(position);
        }
        // The state is copied even when the content matched, so the list shows the service's
        // state.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service has no playlist, which then receives newPlaylist from
      // position 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void setTotalTime(String time)
  {
    if(totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if(totalTimeView != null)
      totalTimeView.setText(time);
  }

  /**
   * -1 means no swatch text color: the active color then comes from the toolbar theme's primary
   * text color and stays unchanged if that theme attribute is missing. Inactive is the theme's
   * secondary text color, or equals active without a theme. Transport buttons and times take the
   * active color; shuffle and repeat start inactive until updateShuffleIcon and updateRepeatIcon
   * run.
   */
  private void applyThemeColors(int textColor)
  {
    if(textColor == -1)
    {
      int actionBarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      
      if(actionBarThemeId != 0)
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, actionBarThemeId));
    } else
    {
      activeColor = textColor;
    }
    inactiveColor = activeColor;
    int actionBarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if(actionBarThemeId  != 0)
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, actionBarThemeId), activeColor);
      ImageView playButt = (ImageView)findViewById(R.id.play);
    if(playButt != null)
      playButt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseButt = (ImageView)findViewById(R.id.pause);
    if(pauseButt != null)
      pauseButt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    
    TextView titleTextView = (TextView)findViewById(R.id.track_title);
    if(titleTextView != null)
      titleTextView.setTextColor(activeColor);
    
    TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
    if(currentTimeTextView != null)
      currentTimeTextView.setTextColor(activeColor);
    
    ImageView prevButt = (ImageView)findViewById(R.id.prev);
    if(prevButt != null)
      prevButt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    
    ImageView nextButt = (ImageView)findViewById(R.id.next);
    if(nextButt != null)
      nextButt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    
    ImageView shuffleButt = (ImageView)findViewById(R.id.indicator_shuffle);
    if(shuffleButt != null)
      shuffleButt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    
    ImageView repeatButt = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatButt != null)
      repeatButt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
    if(totalTimeTextView != null)
      totalTimeTextView.setTextColor(activeColor);
  }

  /**
   * Final step of setting a sound: it refuses without mounted external storage, without a playlist
   * or valid item, for live streams, and for ringtones on devices without a phone radio. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type. Each
   * refusal shows a long toast.
   */
  private void setAsSound(int trackIndex, int type)
  {
    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG ).show();
    } else
    {
      AudioItem item = null;
      if(playlist != null)
      {
        if(playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        if(item != null)
          if(item.type.isLiveStream())
          {
            String soundTypeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
          } else
          if(hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE)
          {
            // Only ringtones need a phone radio; notification and alarm sounds pass without one.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.pelvodor.atha.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.pelvodor.atha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.pelvodor.atha.SetRingtoneService.RINGTONE_TYPE", type);
            startService(ringtoneIntent);
          } else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  private void setCurrentTime(String time)
  {
    if(currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if(currentTimeView != null)
      currentTimeView.setText(time);
  }

  /**
   * Starts a track through the service: the local index is set, the whole playlist is handed to
   * the service from position 0 without resume, and a play intent carries the index. Nothing
   * happens without an adapter item or a service. Clearing titleView makes the next updateSeekBar
   * reload the title.
   */
  private void playTrackAt(int position)
  {
    if(playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if(adapter != null)
    {
      AudioItem item = adapter.getItem(position);
      if(item != null && audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        Intent playIntent;
        playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.pelvodor.atha.extra.TRACK_INDEX", position);
        startService(playIntent);
        titleView = null;
        // If the connection is gone, binds again with the play intent; serviceBinding stops
        // onStart from binding a second time.
        if(!serviceBound)
        {
          serviceBinding = true;
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else
        {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for the toasts.
   */
  private String getSoundTypeName(int type)
  {
    String s;
    switch(type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        s = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        s = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        s = getString(R.string.alarm_sound);
        break;
      default:
        // Valid types are TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return s;
  }

  /**
   * Rebuilds the playlist from resources through the playlist manager: a Playlist holding only the
   * asset path, modes and activity class name goes to the manager's static setter, the resource
   * array ids go in the intent, and the manager is asked to save after expanding. The spinner
   * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.pelvodor.atha.Audio166163.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio166163_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.assetPath = "Audio166163/playlist_638823_647135_166163";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.playMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    // The playlist is handed over through a static setter rather than through the intent.
    Audio166163_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166163_track_files);
    expandIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166163_track_titles);
    expandIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166163_track_descriptions);
    expandIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166163_track_types);
    expandIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", "Audio166163_playlist.json");
    expandIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshProgress();
  }

  /**
   * Sets the status line and remembers it in statusText, looking the view up lazily; onStop and
   * playTrackAt null the view so it is found again.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if(titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if(titleView != null)
      titleView.setText(title);
  }

  /**
   * Binds the list: the first call creates the adapter with this activity as selection and
   * context-menu listener, later calls swap in the current playlist. The list scrolls to the row
   * saved by savePlaybackState, or 0. With resumeOnLoad set and a service present, track 0 starts
   * when the service is stopped, or paused on another playlist, and the flag is cleared.
   */
  private void refreshList()
  {
    if(recyclerView != null){
	    if (recyclerView.getAdapter() == null) {
	    	recyclerView.setAdapter(new PlaylistAdapter(this,
	    			this, this, playlist,
	    			R.layout.audio_list_row_audio166163));
	    	} else {
	    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    	if (adapter != null) {
	    	adapter.setPlaylist(playlist);
	    	}
	  }
	SharedPreferences savedPlayer = getPreferences(Context.MODE_PRIVATE);
    if (savedPlayer != null) {
      int listIndex = savedPlayer.getInt(PREF_LIST_INDEX, 0);
		if (layoutManager != null) {
    		layoutManager.scrollToPosition(listIndex);
		}
	}
	    if(resumeOnLoad && playlist != null && audioService != null)
	    {
	      boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	      // && binds tighter than ||, so a stopped service always restarts while a paused one
	      // restarts only if it holds a different playlist.
	      if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
	        playTrackAt(0);
	      resumeOnLoad = false;
    }
	    }
  }

  /**
   * Reads the saved repeat mode, OFF when none is saved; valueOf throws on an unknown saved name.
   * The playlist and service fallbacks apply only when no preferences object is returned.
   */
  private RepeatMode getRepeatMode()
  {
    RepeatMode mode = null;
    SharedPreferences savedRepeatMode = getSharedPreferences("com.pelvodor.atha.AudioActivity", Context.MODE_PRIVATE);
    if(savedRepeatMode != null)
    {
      String modeName = savedRepeatMode.getString("REPEAT_MODE", RepeatMode.OFF.name());
      mode = RepeatMode.valueOf(modeName);
    }
    if(mode == null)
      if(playlist != null)
        mode = playlist.repeatMode;
      else
      if(audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = RepeatMode.OFF;
    return mode;
  }

  /**
   * Same as getRepeatMode for the play mode, with SEQUENTIAL as the default.
   */
  private PlayMode getPlaylistMode()
  {
    PlayMode mode = null;
    SharedPreferences savedPlaylistMode = getSharedPreferences("com.pelvodor.atha.AudioActivity", Context.MODE_PRIVATE);
    if(savedPlaylistMode != null)
    {
      String modeName = savedPlaylistMode.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name());
      mode = PlayMode.valueOf(modeName);
    }
    if(mode == null)
      if(playlist != null)
        mode = playlist.playMode;
      else
      if(audioService != null)
        mode = audioService.getPlayMode();
      else
        mode = PlayMode.SEQUENTIAL;
    return mode;
  }

  /**
   * Saves the first fully visible row (-1, meaning none, becomes 0) plus, with a playlist, its
   * player state name and current index; nothing is saved before the layout manager exists. Called
   * from onPause and before a refresh expands the list.
   */
  private void savePlaybackState()
  {
    int listIndex = 0;
    if(layoutManager != null)
    {
      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == -1)
        listIndex = 0;
      SharedPreferences savedPlayer = getPreferences(Context.MODE_PRIVATE);
      if(savedPlayer != null)
      {
        SharedPreferences.Editor editor = savedPlayer.edit();
        if(editor != null)
        {
          editor.putInt(PREF_LIST_INDEX, listIndex);
          if(playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds this same playlist, whether playing, paused or stopped; many
   * controls act on the service only then.
   */
  private boolean isPlaylistPlaying()
  {
  	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below API 23 no runtime check exists, so writing settings counts as allowed.
   */
  private boolean canWriteSettings()
  {
    boolean canCheckWrite;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canCheckWrite = Settings.System.canWrite(this);
    else
      canCheckWrite = true;
    return canCheckWrite;
  }

  /**
   * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE means no radio.
   */
  private boolean hasPhoneRadio()
  {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the menu is not created yet, the spinner is deferred through progressPending.
   * onCreateOptionsMenu then shows it, and onSaveInstanceState keeps the flag across recreation.
   */
  private void showRefreshProgress()
  {
    if(refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else
    {
      progressPending = true;
    }
  }

  /**
   * Also clears progressPending, so a menu built later shows no spinner.
   */
  void hideRefreshProgress()
  {
    if(refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    progressPending = false;
  }

  /**
   * Refreshes the seek bar from the service: it is disabled unless the service holds this
   * playlist; otherwise its maximum becomes the duration, position and times are copied (-1 shows
   * 0:00), and the once-per-second updater is posted while playing. The view is looked up on every
   * call because onStop clears it.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if(seekBar != null)
    {
      if(audioService == null || !isPlaylistPlaying())
      {
        seekBar.setEnabled(false);
        return;
      }
      seekBar.setEnabled(true);
      if(audioService.hasCurrentTrack())
      {
        int maximum = 0;
        int seekPosition = 0;
        maximum = audioService.getDuration();
        seekBar.setMax(maximum);
        // The title is pulled from the service only when the view was dropped, as after
        // playTrackAt or onStop.
        if(titleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        seekPosition = audioService.getCurrentPosition();
        if(seekPosition != -1)
        {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.formatTime(seekPosition));
        } else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if(duration != -1)
          setTotalTime(TimeFormatter.formatTime(duration));
        else
          setTotalTime("0:00");
        if(audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      } else
      {
        seekBar.setProgress(0);
      }
      // A new listener is attached on every update and replaces the old one. Only user drags seek,
      // and only on this playlist. The time label follows user drags while the service is connected.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          if(fromUser && audioService != null)
          {
            if(isPlaylistPlaying())
              audioService.seekTo(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
          }
        }

        public final void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        public final void onStopTrackingTouch(SeekBar seekbar)
        {
        }

      }
          );
      // audioService is non-null here, because the null case returned above.
      updatePlayPauseVisibility(audioService.isPlaying());
    }
  }

  /**
   * Hands the playlist to the manager's static setter and asks the manager to write it to the same
   * JSON file that loadPlaylistFile reads.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.pelvodor.atha.Audio166163.PlaylistManager.action.SAVE", null, this, Audio166163_PlaylistManager.class);
    saveIntent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", "Audio166163_playlist.json");
    Audio166163_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Negative indexes from the adapter are ignored.
   */
  @Override
  public final void onTrackSelected(int trackIndex)
  {
    if(trackIndex >= 0)
      playTrackAt(trackIndex);
  }

  /**
   * Builds the long-press menu for one track: the group id encodes the action (1 to 3 the sound
   * types, 4 share, 6 info) and the item id carries the track index that onContextItemSelected
   * reads back. Each action appears only when its flag is on, the ringtone also needs a phone
   * radio, and a null item gets no info entry.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
  {
    if(playlist != null && playlist.isValidIndex(trackIndex))
    {
      AudioItem item = playlist.getItem(trackIndex);
      if(item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if(ringtoneEnabled && hasPhoneRadio())
        menu.add(REQUEST_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      if(notificationEnabled)
        menu.add(REQUEST_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      if(alarmEnabled)
        menu.add(REQUEST_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      if(shareEnabled)
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Asks the static shared checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Back from the write-settings screen: if writing is now allowed and a request waits, it
   * continues to the storage step; otherwise the request is dropped. The result code is ignored;
   * only the permission state counts.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(requestCode == REQUEST_WRITE_SETTINGS){
      if(canWriteSettings())
      {
        if(pendingRequestCode != -1 && pendingTrackIndex != -1)
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
      } else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons. Play hands the playlist to the service and plays its current
   * index (0 with no playlist). Previous and next go through the service when it holds this
   * playlist, and otherwise only move the local cursor and redraw. Shuffle toggles; repeat cycles
   * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  @Override
  public void onClick(View v)
  {
    if(v == null)
      return;
    int viewId = v.getId();
    if(viewId == R.id.play)
    {
      if(audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent;
        playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The index sent may be -1 when the playlist has no current track.
        playIntent.putExtra("com.pelvodor.atha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.pelvodor.atha.extra.PLAYER_TYPE", 0);
        startService(playIntent);
      }
    } else if(viewId == R.id.pause)
    {
      if(audioService != null)
      {
        Intent pauseIntent;
        pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if(viewId == R.id.stop)
    {
      if(audioService != null)
      {
        Intent stopIntent;
        stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if(viewId == R.id.prev)
    {
      if(isPlaylistPlaying())
      {
        Intent prevIntent;
        prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else if(playlist != null)
      {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if(viewId == R.id.next)
    {
      if(isPlaylistPlaying())
      {
        Intent nextIntent;
        nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else if(playlist != null)
      {
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if(viewId == R.id.indicator_shuffle)
      if(getPlaylistMode() == PlayMode.SEQUENTIAL)
      {
        PlayMode newPlaylistMode = PlayMode.SHUFFLE;
        setPlaylistMode(newPlaylistMode, getString(R.string.audio_shuffle_is_on));
      } else
      {
        PlayMode newPlaylistMode = PlayMode.SEQUENTIAL;
        setPlaylistMode(newPlaylistMode, getString(R.string.audio_shuffle_is_off));
      }
    else if(viewId == R.id.indicator_repeat)
      switch(getRepeatMode()){
        default:
          break;
        case ALL_TRACKS:
        {
          RepeatMode newRepeatMode = RepeatMode.OFF;
          setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
          break;
        }

        case OFF:
        {
          RepeatMode newRepeatMode = RepeatMode.ONE_TRACK;
          setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK:
        {
          RepeatMode newRepeatMode = RepeatMode.ALL_TRACKS;
          setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
          break;
        }
      }
  }

  /**
   * Routes context actions by group id, with the track index in the item id; an id of -1 and
   * unknown groups go to the superclass. Groups 1 to 3 pass the write-settings and storage checks
   * before setAsSound, 4 shares and 6 opens track info; the remaining groups act on downloads,
   * playback, resume position and the cached file, each marked handled even when nothing is done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    int trackIndex = item.getItemId();
    if(trackIndex != -1)
      switch(item.getGroupId()){
        default:
          return super.onContextItemSelected(item);

        case REQUEST_SET_RINGTONE:
          // A disabled action is still marked handled, so the superclass never receives it.
          if(ringtoneEnabled)
            if(canWriteSettings())
              requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
            else
              requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
          handled = true;
          break;

        case REQUEST_SET_NOTIFICATION:
          if(notificationEnabled)
            if(canWriteSettings())
              requestStoragePermission(REQUEST_SET_NOTIFICATION, trackIndex);
            else
              requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
          handled = true;
          break;

        case REQUEST_SET_ALARM:
          if(alarmEnabled)
            if(canWriteSettings())
              requestStoragePermission(REQUEST_SET_ALARM, trackIndex);
            else
              requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
          handled = true;
          break;

        case 4:
          if(shareEnabled)
          {
            String subject = "";
            Intent shareIntent = null;
            if(playlist != null)
            {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if(audioItem != null)
              {
                subject = formatTrackTitle(audioItem);
                if(subject.length() == 0)
                  subject = getString(R.string.listening_to, AppTitleHelper.getAppName(this, sourceId));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
              } else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if(shareIntent != null)
              startActivity(shareIntent);
          }
          handled = true;
          break;

        case 6:
          if(playlist != null)
          {
            AudioItem track = playlist.getItem(trackIndex);
            if(track != null)
            {
              pendingItem = track;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          handled = true;
          break;
          
        // Download with autoplay; live streams and items that are not cacheable are skipped. With
        // the cache service bound it is called directly, otherwise a DOWNLOAD intent starts it.
        case 11:
          if(playlist != null)
          {
            AudioItem track = playlist.getItem(trackIndex);
            if(track != null && track.isCacheable())
            {
              boolean liveUri = track.type.isLiveStream();
              if(!liveUri)
                if(cacheService != null)
                  cacheService.download(track.uri, false, true);
                else
                {
                  Intent downloadIntent = new Intent("com.pelvodor.atha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.pelvodor.atha.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.pelvodor.atha.extra.AUTOPLAY", true);
                  startService(downloadIntent);
                }
            }
          }
          handled = true;
          break;

        // Same as group 11, without autoplay.
        case 12:
          if(playlist != null)
          {
            AudioItem fromItem = playlist.getItem(trackIndex);
            if(fromItem != null && fromItem.isCacheable())
            {
              boolean isLiveUri = fromItem.type.isLiveStream();
              if(!isLiveUri)
                if(cacheService != null)
                  cacheService.download(fromItem.uri, false, false);
                else
                {
                  Intent downloadIntent = new Intent("com.pelvodor.atha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.pelvodor.atha.extra.FROM_URI", fromItem.uri);
                  downloadIntent.putExtra("com.pelvodor.atha.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
            }
          }
          handled = true;
          break;
          
        // Cancelling needs the bound cache service; there is no intent fallback.
        case 13:
          if(playlist != null && cacheService != null)
          {
            AudioItem fromItem = playlist.getItem(trackIndex);
            if(fromItem != null)
              cacheService.cancelDownload(fromItem.uri);
          }
          handled = true;
          break;
          
        case 14:
          playTrackAt(trackIndex);
          handled = true;
          break;

        case 15:
          playTrackAt(trackIndex);
          handled = true;
          break;

        // Pause and stop act only on the track the service is current on within this playlist; the
        // resume settings are reset first.
        case 16:
          if(audioService != null)
            if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              Intent pauseIntent;
              pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          handled = true;
          break;

        case 17:
          if(audioService != null)
            if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              Intent stopIntent;
              stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          handled = true;
          break;

        // Restarts a track from 0: the current track seeks to 0 and has its cached resume point
        // reset; any other track only has its resume point reset, which needs the cache service.
        // The list redraws when something changed.
        case 18:
          boolean changed = false;
          if(audioService != null && playlist != null)
          {
            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);
              if(cacheService != null)
              {
                String uri = playlist.getUri(trackIndex);
                cacheService.setResumePosition(uri, 0);
              }
              changed = true;
            } else if(cacheService != null)
            {
              String uri = playlist.getUri(trackIndex);
              cacheService.setResumePosition(uri, 0);
              changed = true;
            }
            if(changed){
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          handled = true;
          break;

        // Deletes the cached file directly, or through a DELETE intent when the cache service is
        // not bound.
        case 19:
          if(playlist != null)
          {
            AudioItem fromItem = playlist.getItem(trackIndex);
            if(fromItem != null)
              if(cacheService != null)
                cacheService.deleteFile(fromItem.uri);
              else
              {
                Intent deleteIntent = new Intent("com.pelvodor.atha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.pelvodor.atha.extra.FROM_URI", fromItem.uri);
                startService(deleteIntent);
              }
          }
          handled = true;
          break;
      }
    else
      handled = super.onContextItemSelected(item);
    return handled;
  }

  /**
   * Sets up the controls, the list and the saved dialog state, then gets a playlist. With the
   * manager idle, an expandable playlist is loaded from its saved file (and expanded if none
   * loads), while a fixed one is built from resource arrays and shown at once. With the manager
   * busy, its broadcast delivers the playlist later, and only the expandable flags are set on a
   * fresh start.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio166163_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if(stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id of the inflated layout's root view.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if(inflated == null)
        stub.setVisibility(View.GONE);
    }
    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null)
      playButton.setOnClickListener(this);
    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButt = (ImageButton)findViewById(R.id.prev);
    if(prevButt != null)
      prevButt.setOnClickListener(this);
    ImageButton nextButt = (ImageButton)findViewById(R.id.next);
    if(nextButt != null)
      nextButt.setOnClickListener(this);
    ImageButton shuffleButt = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleButt != null)
      shuffleButt.setOnClickListener(this);
    ImageButton repeatButt = (ImageButton)findViewById(R.id.indicator_repeat);
    if(repeatButt != null)
      repeatButt.setOnClickListener(this);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if(sourceId == -1){
      sourceId = AppTitleHelper.getSourceId(this);
    }
    boolean skipCache = false;
    if(savedInstanceState != null)
    {
       showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
       lastBadHtml = savedInstanceState.getString("LastBad7Html");
       pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
       // An open info dialog or a pending lookup makes the playlist load skip the cached file.
       skipCache = pendingItem != null || showingTrackInfo;
       trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
       trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
       trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
       trackInfoYear = savedInstanceState.getString("TrackInfoYear");
       trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
       trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
       trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
       statusText = savedInstanceState.getString("StatusText");
       if(statusText != null)
         setTrackTitle(statusText);
       progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
       needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
       playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Cleared on every create, so nothing autostarts from this path.
    resumeOnLoad = false;

    if(!Audio166163_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio166163_track_types, R.array.Audio166163_track_files);
      if(playlistExpandable)
      {
        needRefreshAction = true;
        // Cached playlist files are accepted for up to 86,400,000 ms, which is 24
        // hours. The age is 0 when the track info dialog is showing or a track info lookup was
        // pending in the saved state, so after a recreate the playlist is not taken from the
        // cached file.
        long maxAgeMillis = !showingTrackInfo && !skipCache ? 86400000L : 0L;
        loadPlaylistFile(maxAgeMillis);
      } else
      {
		Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetPath = "Audio166163/playlist_638823_647135_166163";
        builder = builder.addTracks(this, R.array.Audio166163_track_files, R.array.Audio166163_track_titles, R.array.Audio166163_track_descriptions, R.array.Audio166163_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playMode =  getPlaylistMode();
        builder.repeatMode =  getRepeatMode();
        builder.activityClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else
    {
      if( savedInstanceState == null)
      {
        // A fresh start while the manager is busy must still know whether to offer refresh and to
        // save later.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio166163_track_types, R.array.Audio166163_track_files);
      }
      // showRefreshProgress defers the spinner through progressPending if the menu does not exist
      // yet.
      if(Audio166163_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adContainerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adContainerLayout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
      lastRotation = display.getRotation();
    // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a text color.
    applyThemeColors(-1);
  }

  /**
   * TRACK_INFO is inflated and built once, then reused, with its contents set in onPrepareDialog;
   * OK and cancel both clear showingTrackInfo. GETTING_TRACK_INFO is an indeterminate progress
   * dialog; cancelling it cancels the task and removes the dialog, but only while a task is
   * running.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch(id){
      case DIALOG_TRACK_INFO:
        dialog = null;
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    	   dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              public final void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }

            }
                )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              public final void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }

            }
                )
            .create();
       break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if(infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }

        }
            );
        break;
        
      default:
        dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Share becomes an always-visible icon or is removed; refresh is kept only with
   * needRefreshAction and then picks up a deferred spinner. The superclass overload receives the
   * inflater.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else
    {
      menu.removeItem(R.id.share);
    }
    if(needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if(progressPending)
        showRefreshProgress();
    } else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any lookup and drops the service reference; unbinding already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if(infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  /**
   * Share text is the service's now-playing text (unless it is the no-track text) plus the URI for
   * remote items, else the playlist's current item formatted, else the app name. Refresh saves the
   * scroll row first and then expands. The repeat items act only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handling = false;
    switch(item.getItemId())
    {
      default:
        break;

      case R.id.stop:
        if(audioService != null)
        {
          Intent stopIntent;
          stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handling = true;
        break;

      case R.id.share:
        String subject = "";
        if(audioService != null && audioService.hasCurrentTrack())
        {
          String trackTitle = audioService.getNowPlayingText();
          if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            subject = getString(R.string.listening_to, trackTitle);
          AudioItem nowPlayingItem = audioService.getCurrentItem();
          if(nowPlayingItem != null && nowPlayingItem.isRemote())
          {
            if(subject.length() > 0)
              subject = subject + " ";
            subject = subject + nowPlayingItem.uri;
          }
        } else if(playlist != null && playlist.getCurrentIndex() != -1)
          subject = formatTrackTitle(playlist.getCurrentItem());
        if(subject.length() == 0)
          subject = getString(R.string.listening_to, AppTitleHelper.getAppName(this, sourceId));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        startActivity(shareIntent);
        handling = true;
        break;

      case R.id.refresh:
        handling = true;
        savePlaybackState();
        expandPlaylist();
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(PlayMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(PlayMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if(playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          handling = true;
        }
        break;

      case R.id.repeat_mode_single:
        if(playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handling = true;
        }
        break;

      case R.id.repeat_mode_all:
        if(playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handling = true;
        }
        break;

      // This item always reports that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handling = true;
        break;
    }
    return handling || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll row and playback state every time the activity leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * TRACK_INFO fills each section and shows it only when its text is non-empty. GETTING_TRACK_INFO
   * starts the lookup for pendingItem: ArtworkTask for live streams, AssetInfoTask on an opened
   * asset descriptor for assets, FileInfoTask for other items, each with a listener given this
   * activity and the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if(id == DIALOG_TRACK_INFO)
    {
      // Without showingTrackInfo the reused dialog keeps whatever it showed before.
      if(showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if(titleText != null)
          if(trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if(artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if(artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if(artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if(artistLine != null)
            artistLine.setVisibility(View.GONE);
          if(artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if(albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if(albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if(albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if(albumLine != null)
            albumLine.setVisibility(View.GONE);
          if(albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if(yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if(yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if(yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if(yearLine != null)
            yearLine.setVisibility(View.GONE);
          if(yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if(shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if(shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if(shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if(shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if(shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if(descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if(descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if(descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted so it runs after the new text is laid out; scrolling at once
            // would be limited by the old content height.
            if(scrollView != null)
              scrollView.post(new Runnable() {
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }

              }

              );
          }
        } else
        {
          if(descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if(descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if(descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if(id == DIALOG_GETTING_TRACK_INFO)
    {
      // Live streams are queried through ArtworkTask, but only when the stream URI differs from
      // the one whose lookup last failed. That one shows the dialog with an empty result. Files and
      // assets are read by a file info task.
      final AudioItem item = pendingItem;
      if(item != null)
        if(item.type.isLiveStream())
        {
      	  if(isNewHtml(item.uri))
          {
            ArtworkTask.AudioInfoListener listener = new Audio166163TrackLoadListener(this, item);
            ArtworkTask task = new ArtworkTask(listener);
            infoTask = task;
            task.execute(new String[] {
              item.uri
            });
          } else
          {
            showTrackInfoLater(item, AudioInfoResult.empty());
          }
        } else
        {
          TrackInfoCallback listener = new Audio166163TrackInfoReadyListener(this, item);
          if(item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            infoTask = assetTask;
            try
            {
              String trackFile = item.uri;
              // The asset path is folder + "/" + URI when a folder is set; for example folder
              // "tracks" and URI "a.mp3" give "tracks/a.mp3", and an empty folder leaves the URI
              // alone.
              String folderName = playlist.folder;
              String assetPath;
              if(folderName != null && !"".equals(folderName))
                assetPath = folderName + "/" + trackFile;
              else
                assetPath = trackFile;
              assetTask.execute(new AssetFileDescriptor[] {
                getAssets().openFd(assetPath)
              });
            }
            catch(IOException e)
            {
              // An asset that cannot be opened ends the lookup and shows the info through a posted
              // runnable instead.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if(handler != null)
                handler.post(new Audio166163ShowTrackInfoRunnable(this, item));
            }
          }
          else
          {
            FileInfoTask fileTask = new FileInfoTask(listener);
            infoTask = fileTask;
            fileTask.execute(new String[] {
              item.uri
            });
          }
        }
      else
      if(handler != null)
        handler.post(new Audio166163TrackInfoFailedRunnable(this));
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleModeItem != null)
    {
      SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
      if(shuffleModeMenu != null)
      {
        PlayMode playMode = getPlaylistMode();
        int checkedId = playMode == PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkedItem = shuffleModeMenu.findItem(checkedId);
        if(checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if(repeatModeItem != null)
    {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if(repeatModeMenu != null)
      {
        RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch(repeatMode){
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;

          default:
            checkedId = R.id.repeat_mode_off;
        }
        
        MenuItem checkedItem = repeatModeMenu.findItem(checkedId);
        if(checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The track comes from pendingTrackIndex, since the permission result carries only the request
   * code; the pending pair is cleared in every case, denial included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch(requestCode){
      case REQUEST_SET_RINGTONE:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_SET_NOTIFICATION:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_SET_ALARM:
        // The alarm request sets TYPE_ALARM. This matches requestStoragePermission.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Back in the foreground, an expandable playlist follows the manager's last status: EXPANDED
   * expands again and SAVED reloads the file with the 24-hour age limit; any other status does
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if(playlistExpandable)
    {
      AdHelper.refreshAds();
      PlaylistStatus status = Audio166163_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if(status == PlaylistStatus.SAVED)
        loadPlaylistFile(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll position is written only while the info dialog is open; otherwise restoring falls
   * back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if(pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null)
      {
        int scrollY = 0;
        scrollY = scrollView.getScrollY();
        trackInfoScrollY = scrollY;
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with the START action unless a bind is under way, and registers the
   * three receivers once per start. The seek bar is refreshed now and again when the connection
   * arrives.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if(!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent bindIntent;
      bindIntent = new Intent("com.pelvodor.atha.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.pelvodor.atha.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if(audioServiceReceiver == null)
    {
      IntentFilter broadcastFilter = new IntentFilter("com.pelvodor.atha.broadcast.STATE_CHANGED");
      broadcastFilter.addAction("com.pelvodor.atha.broadcast.NOW_PLAYING_TEXT_CHANGED");
      broadcastFilter.addAction("com.pelvodor.atha.broadcast.POSITION_CHANGED");
      broadcastFilter.addAction("com.pelvodor.atha.broadcast.TRACK_CHANGED");
      broadcastFilter.addAction("com.pelvodor.atha.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, broadcastFilter);
    }
    if(setRingtoneReceiver == null)
    {
      IntentFilter broadcastFilter = new IntentFilter("com.pelvodor.atha.SetRingtoneService.RINGTONE_SET");
      broadcastFilter.addAction("com.pelvodor.atha.SetRingtoneService.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null)
        registerReceiver(setRingtoneReceiver, broadcastFilter);
    }
    if(playlistManagerReceiver == null)
    {
      IntentFilter broadcastFilter = new IntentFilter("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastFilter.addAction("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastFilter.addAction("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastFilter.addAction("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastFilter.addAction("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null)
        registerReceiver(playlistManagerReceiver, broadcastFilter);
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless a save or expansion is running, cancels the cache task,
   * unbinds, unregisters every receiver and drops the cached views, so the next onStart redoes all
   * of it.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // Unsaved expandable playlists are saved on stop, unless a save or an expansion is already running.
    if(playlistExpandable && !Audio166163_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if(cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if(serviceBound || serviceBinding)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if(audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if(playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    // Also clears progressPending.
    hideRefreshProgress();
  }

  /**
   * A primary color of -1 means no swatch, so the control bar background is left as it is; the
   * text colors are applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int normalTextColor)
  {
    if(primaryColor != -1)
    {
      swatchColor = primaryColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if(musicControls != null)
        musicControls.setBackgroundColor(swatchColor);
    }
    applyThemeColors(normalTextColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

    public AudioCacheServiceReceiver()
    {
      super();
    }
  }

  /**
   * Mirrors the audio service's broadcasts, ignoring all of them unless the service holds this
   * playlist. State changes update the title, buttons, seek bar and blinking and redraw the list;
   * position changes move the bar; text changes set the title; errors show their message;
   * TRACK_CHANGED is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(!isPlaylistPlaying())
      {
        return;
      }
      if("com.pelvodor.atha.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.pelvodor.atha.extra.STATE");
        // valueOf throws for a missing or unknown state name.
        PlaybackState playbackState = PlaybackState.valueOf(stateName);
        switch(playbackState)
        {
          // Preparing already shows the pause button and resets the time before playback begins.
          case Preparing:
            if(audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseVisibility(true);
            if(blinker != null && currentTimeView != null)
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if(seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Stopped:
            if(seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if(seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseVisibility(false);
            if(blinker != null && currentTimeView != null)
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked after a stop unless it already shows the no-track text.
            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseVisibility(true);
            if(blinker != null && currentTimeView != null)
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused keeps the elapsed time blinking until the next state change stops it.
          case Paused:
            updatePlayPauseVisibility(false);
            if(blinker != null)
              blinker.start();
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      } else
      if("com.pelvodor.atha.broadcast.POSITION_CHANGED".equals(action))
      {
        if(seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.pelvodor.atha.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.formatTime(seekPosition));
        }
      } else
      if("com.pelvodor.atha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String newStatusText = intent.getStringExtra("com.pelvodor.atha.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while stopped, any new text blanks the title unless it
        // already reads no_track.
        if(newStatusText == null || newStatusText.length() == 0)
          newStatusText = getString(R.string.no_track);
        else
        if(audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          newStatusText = "";
        setTrackTitle(newStatusText);
      } else
      if("com.pelvodor.atha.broadcast.TRACK_CHANGED".equals(action))
        return;
      else
      if("com.pelvodor.atha.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.pelvodor.atha.extra.ERROR_MESSAGE");
        if(errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }

    public AudioServiceReceiver()
    {
      super();
    }
  }

  /**
   * Reconciles cache entries with the playlist and playback on a background thread, returning
   * whether anything changed so onPostExecute redraws the list. Downloaded entries are reset when
   * caching is off or their file is gone. With the service present, queued items download when
   * auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the service's
   * current track is marked STREAMING, PLAYING or PAUSED.
   */
  final class CacheRefreshTask extends AsyncTask
  {

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object args[])
    {
      boolean cacheChanged = false;
      if(playlist != null && cacheService != null)
      {
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean autoQueue = CachePreferences.isAutoDownloadEnabled();
        if(audioService != null)
        {
          boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem nowPlaying = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // isCancelled is checked on every item, so the cancel in onStop ends the loop early.
          for(int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = playlist.getItem(i);
            if(track == null)
              continue;
            String uri = track.uri;
            boolean isNowPlaying = track.isSameAs(nowPlaying);
            if(cacheService.hasItem(uri))
            {
              CacheItem cacheItem = cacheService.getItem(uri);
              // a downloaded entry is reset when caching is off or its file is gone
              if(cacheItem.downloaded && !(cacheEnabled && hasCachedFile(uri)))
              {
                cacheService.setSaved(uri, false);
                cacheChanged = true;
              }
              CacheState itemState = cacheItem.state;
              if(autoQueue && itemState == CacheState.QUEUED)
              {
                if(track.isCacheable() && !track.type.isLiveStream())
                  cacheService.download(track.uri, false, false);
              } else
              if((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) && (!isPlaylistPlaying || !isNowPlaying))
              {
                cacheService.setStatus(uri, CacheState.STOPPED);
                cacheChanged = true;
              }
            }
            // Only the service's current track within this playlist gets a live status; every
            // other track stops here.
            if(!isPlaylistPlaying || !isNowPlaying)
              continue;
            if(audioService.isPlaying())
            {
              if(audioService.isStreaming())
              {
                cacheService.setStatus(uri, CacheState.STREAMING);
                cacheChanged = true;
                continue;
              }
              cacheService.setStatus(uri, CacheState.PLAYING);
              cacheChanged = true;
              continue;
            }
            if(audioService.isPaused())
            {
              cacheService.setStatus(uri, CacheState.PAUSED);
              cacheChanged = true;
            }
          }
        } else
        {
          int count = playlist.size();
          for(int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = playlist.getItem(i);
            if(track == null)
              continue;
            String uri = track.uri;
            if(cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded && !(cacheEnabled && hasCachedFile(uri)))
            {
              cacheService.setSaved(uri, false);
              cacheChanged = true;
            }
          }
        }
      }
      return Boolean.valueOf(cacheChanged);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // A cancelled task or an unchanged cache leaves the list alone.
      if(isCancelled() || !changed.booleanValue())
        return;
      if(recyclerView != null){
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Receives playlist manager results. LOADED and EXPANDED install the new playlist with the saved
   * modes, sync it to the service and rebind the list and icons, and LOADED also saves it again.
   * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced: true when the service exists and has
        // either no playlist or the same list as the old one; only then is the new playlist handed
        // over again below.
        boolean svcHasSamePlaylist = true;
        if(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          svcHasSamePlaylist = false;
        RepeatMode repeatMode = getRepeatMode();
        PlayMode playMode = getPlaylistMode();
        Playlist newPlaylist = Audio166163_PlaylistManager.getCurrentPlaylist();
        if(newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = playMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if(svcHasSamePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if(audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused && blinker != null)
            blinker.start();
        }
      } else
      if("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file, so the playlist is rebuilt from resources.
        expandPlaylist();
      } else
      if("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean svcHasSamePlaylist = true;
        if(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          svcHasSamePlaylist = false;
        RepeatMode repeatMode = getRepeatMode();
        PlayMode playMode = getPlaylistMode();
        Playlist newPlaylist = Audio166163_PlaylistManager.getCurrentPlaylist();
        if(newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = playMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          if(svcHasSamePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when no playlist came back.
        hideRefreshProgress();
      } else
      {
        if("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          return;
        if("com.pelvodor.atha.Audio166163.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusString = intent.getStringExtra("com.pelvodor.atha.PlaylistManager.extra.STATUS");
          if(statusString != null)
          {
            // valueOf throws on an unknown status name.
            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            switch(status){
                case ERROR_EXPANDING:
                  hideRefreshProgress();
                  break;

              default:
                break;
            }
          }
        }
      }
    }

    public PlaylistManagerReceiver()
    {
      super();
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

    public SetRingtoneReceiver()
    {
      super();
    }
  }

}
