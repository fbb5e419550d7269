/*
 * Runs a playlist screen for one fixed set of tracks. It builds the playlist or loads it, shows it
 * in a RecyclerView, and drives playback by sending action intents to a bound AudioService. The
 * service's state broadcasts are mirrored in the seek bar, title and play/pause buttons.
 * Expandable playlists are loaded, expanded and saved by Audio166162_PlaylistManager, which is
 * started with LOAD, EXPAND or SAVE intents and answers by broadcast; the Playlist object passes
 * between the two through the manager's static current-playlist slot. Shuffle and repeat modes
 * live in one shared preferences file and are pushed into both the activity's and the service's
 * playlist whenever they change. Per-track context actions set sounds through a chain of
 * write-settings and storage-permission prompts, and show track metadata through managed dialogs
 * whose lookup resumes after rotation.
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
 * Acts as the adapter's listener for both row taps and long-press menus, and as the click listener
 * for every transport and mode button wired up in onCreate, so one onClick dispatches on the view
 * id.
 */
public class Audio166162 extends AndromoActivity implements View.OnClickListener,
                                                                PlaylistAdapter.TrackSelectListener,
                                                                PlaylistAdapter.TrackContextMenuListener {
    /** For checking if we have a parent class */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Set to true in onRetainCustomNonConfigurationInstance. */
    private boolean retainingInstance;

    /** The loaded playlist. */
    private Playlist playlist;

    /**
     * Created in onCreate and relied on afterwards: playTrack and the prev/next click paths call
     * getAdapter on it without checking it for null.
     */
    protected RecyclerView recyclerView;
    /**
     * savePreferences reads the first fully visible row from it, and refreshList scrolls back to
     * that saved row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and compared with the
     * no_track string when the service stops, so a "no track" message survives while other titles
     * are blanked.
     */
    private String statusText;
    /**
     * When true the options menu keeps its refresh item. It is set only for expandable playlists
     * and survives rotation through the saved state under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Held only while the menu contains the refresh item; showProgress and hideProgress swap its
     * action view for a spinner and back.
     */
    private MenuItem refreshItem;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu honours it,
     * and it survives rotation under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    private boolean pendingPlaylistSync;

    // Display rotation when the activity was created
    private int lastRotation = -1;

    /**
     * Cached title view. It is set to null after playTrack and in onStop, so the next
     * refreshSeekBar re-reads the now-playing text from the service.
     */
    private TextView trackTitleView;

    /** Bound audio playback service. */
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once
     * onServiceConnected runs. onStart checks both, so a pending bind is never doubled, and onStop
     * unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /** Bound audio cache service. */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;
    private CacheSyncTask cacheSyncTask;

    // Receivers for update service broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so at most one instance of each is registered at a time.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Tint for buttons, time texts, the title and active mode indicators. This value only holds
     * until applyToolbarColors replaces it from the toolbar theme or a swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * Tint for mode indicators in their off state; applyToolbarColors derives it from the theme's
     * secondary text color.
     */
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Swatch color received in onToolbarSwatchReady, used as the music controls' background.
     */
    private int swatchColor;

    /**
     * Looked up once in onCreate while still -1, then handed to AppTitleHelper when share text
     * falls back to the app name.
     */
    int sourceId = -1;

    // For restoring info after screen rotation
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog. onPrepareDialog hides any section whose text is null
     * or empty, and each field is saved and restored under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it live, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * Track whose info is being fetched. While non-null it is parcelled into the saved state, and
     * onPrepareDialog restarts the lookup for it when the progress dialog is shown again after
     * rotation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup. It is cancelled when its progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a stream URL equal to this value as bad and skips the network lookup for
     * it. It is saved under LastBad7Html; volatile makes a write from another thread visible to
     * the UI thread.
     */
    volatile String lastBadHtml;

    /** Pending permission request */
    private int pendingRequestCode = -1;
    /**
     * Item index for the pending sound request. When it is -1 together with pendingRequestCode, no
     * request is pending, and onActivityResult does not resume the flow.
     */
    private int pendingItemIndex = -1;

    /**
     * Sound request types. They double as the permission request codes, which is how
     * onRequestPermissionsResult knows which sound type to set.
     */
    static final int REQUEST_RINGTONE = 1;
    static final int REQUEST_NOTIFICATION = 2;
    static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult can tell this result from the others.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    /** Dialog IDs */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog. They share values with request codes, but the two live in
     * separate id spaces.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Set in onStart() */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used to show short status messages */
    private Toast toast = null;

    private static boolean enabled = true;

    /**
     * The field initializer runs on the thread that constructs the activity, which is the UI
     * thread. Runnables posted to it therefore run there, even when lookup callbacks post them.
     */
    private final Handler handler = new Handler();

    /**
     * Play and pause sit in the same spot; updateControlButtons keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * refreshSeekBar looks it up fresh, and onStop nulls it, which also stops progressUpdater from
     * rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which choices
     * onContextItemSelected honours. showShareAction chooses between pinning share as a toolbar
     * icon and removing it from the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Builds the share text for one track: the title, then whichever of artist, album and year are
     * non-empty in parentheses joined by commas, then the URI for remote tracks. For title "Song",
     * no artist, album "Live" and year "1999" this gives "Song (Live, 1999)". An empty title uses
     * the URI alone, and a null track leaves the argument empty. The result always goes through
     * the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            final String title = track.title;
            if (title != null && title.length() > 0) {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                // Remote tracks also carry their address, placed after a single space that
                // separates it from the title part.
                if (track.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += track.uri;
                }
            }
            else if (track.uri != null && track.uri.length() > 0) {
                nowPlaying = track.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * A tap plays the tapped row; negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);
        }
    }

    /**
     * The menu item id carries the row index and the group id carries the action, which
     * onContextItemSelected decodes: 6 is track info, and 1 to 4 are ringtone, notification, alarm
     * and share. With a null track only the generic header is shown and the info item is left out.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone needs telephony, so this entry is hidden on devices that report
            // no phone type; notification and alarm sounds are offered anyway.
            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes the sound flow after the write-settings screen. If settings are now writable and a
     * request is pending, it continues to the storage permission step; otherwise the pending
     * request is dropped. Every request code is still passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionFor(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the displayed playlist to the service and starts it at the playlist's current
     * index, or 0 when there is no playlist, so play always targets what is on screen. Pause and
     * stop go straight to the service when it is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    i.putExtra("com.pelvodor.atha.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.pelvodor.atha.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it is already playing this
                // playlist; isPlayingCurrentPlaylist also guarantees audioService is non-null for
                // the calls below.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    // When the service is busy with another list or not bound, prev and next only
                    // move the local selection and redraw the rows, so the next play starts from
                    // there.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and announces the new one with a toast.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                // click.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the row indexes set by onCreateTrackContextMenu, so -1 marks a menu item
        // that did not come from a track menu, and it goes to super. Any group not listed also
        // falls to super. Every listed group reports the event as handled, even when its checks
        // let nothing happen.
        int itemIndex = item.getItemId();
        boolean handled;
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // For the three sound types the write-settings check comes first. If writing is
                // already allowed, the inner break skips the settings prompt and goes straight to
                // the storage permission step. Otherwise the settings screen is requested, and
                // onActivityResult picks the flow back up.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_RINGTONE, itemIndex);
                            break;
                        }
                        requestWriteSettingsFor(REQUEST_RINGTONE, itemIndex);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_NOTIFICATION, itemIndex);
                            break;
                        }
                        requestWriteSettingsFor(REQUEST_NOTIFICATION, itemIndex);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_ALARM, itemIndex);
                            break;
                        }
                        requestWriteSettingsFor(REQUEST_ALARM, itemIndex);
                    }
                    break;
                // Share sends a plain-text ACTION_SEND intent for the chosen row. If the built
                // text were empty it would fall back to naming the app; a missing playlist or item
                // gives a toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                String nowPlaying = buildNowPlayingText(track);
                                String text = (nowPlaying.length() == 0) ?
                                        getString(R.string.listening_to,
                                                AppTitleHelper.getAppName(this, sourceId)) :
                                        nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info is shown in two steps. This opens the progress dialog, and
                // onPrepareDialog for that dialog starts the lookup for pendingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 request a cache download, with the third argument and the
                // AUTOPLAY extra true for 11 and false for 12. Live streams and uncacheable tracks
                // are skipped. A bound cache service is called directly; otherwise the same
                // request goes out as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.pelvodor.atha.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvodor.atha.extra.FROM_URI", track.uri);
                            intent.putExtra("com.pelvodor.atha.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.pelvodor.atha.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvodor.atha.extra.FROM_URI", track.uri);
                            intent.putExtra("com.pelvodor.atha.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the choice is
                // silently ignored.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the chosen row.
                case 14:
                    playTrack(itemIndex);
                    break;
                case 15:
                    playTrack(itemIndex);
                    break;
                // Pause and stop act only when the chosen row is the current track of this same
                // playlist in the service; start position and resume playback are reset before the
                // intent goes out.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds the row to 0. For the service's current row it seeks the player and also
                // clears the cached resume point; for any other row only the cache's resume point
                // is cleared. With no cache service and a non-current row nothing changes and the
                // list is not redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setResumePosition(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getUri(itemIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached file, through the bound service when there is one,
                // otherwise via a DELETE intent carrying the URI.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.pelvodor.atha.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvodor.atha.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Second step of the sound flow, reached once system settings can be written. The request is
     * stored first so the dialog listeners and onRequestPermissionsResult can find it. With
     * storage permission already granted the sound is set at once; otherwise the system prompt is
     * shown, preceded by an explanation dialog when Android says one is due.
     */
    private void requestStoragePermissionFor(int requestType, int itemIndex) {
        pendingRequestCode = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals requestType here, because it was set
                                // at the top; reading the field lets this listener run long after
                                // the call returned.
                                ActivityCompat.requestPermissions(Audio166162.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                // Function will continue in onRequestPermissionsResult()
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };

                // Backing out of the explanation dialog clears the request the same way Cancel
                // does, so a later write-settings result does not resume it.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(msg, listener, cancel);
                return;

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // Function will continue in onRequestPermissionsResult()
                return;
            }
        } else {
            // Only the three sound request types reach this switch; any other value sets nothing
            // but still clears the pending request.
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter falls back
     * to expandPlaylist. expirationMilliSecs is passed through as the manager's maximum age.
     */
    private void loadPlaylistFromStorage(long expirationMilliSecs) {
        String intentName = "com.pelvodor.atha.Audio166162.PlaylistManager.action.LOAD";
        Intent intent = new Intent(intentName, null, this, Audio166162_PlaylistManager.class);
        intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", "Audio166162_playlist.json");
        intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliSecs);
        startService(intent);
    }

    /**
     * Shows the track information dialog for the given item.
     * @param item The audio playlist item to display info for
     * @param result The AudioInfoResult to display, if any
     */
    void showTrackInfo(final AudioItem item, final AudioInfoResult result) {
        // The lookup is over, so clearing these keeps onSaveInstanceState from saving the item,
        // and keeps a recreated activity from restarting the lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Posting moves the dialog swap onto the UI thread's queue, whichever thread called
            // this; the progress dialog is removed before the info dialog is shown.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No data is either a null result or the object AudioInfoResult.empty()
                    // returns, compared by reference. In that case only the item's title is used
                    // and the stream section stays empty and hidden. Otherwise a non-empty stream
                    // title is appended after a blank line below the item's title.
                    if (result != null && result != AudioInfoResult.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + lineEnd + lineEnd + result.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        // The stream block is one line each for online status (online when status
                        // is non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = ((result.status != 0) ?
                            getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + lineEnd
                                + getString(R.string.metadata_current_listeners,
                                            result.currentListeners,
                                            result.uniqueListeners) + lineEnd
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd
                                + getString(R.string.metadata_bitrate, result.bitrate);

                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // nothing on this path supplies them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a rotation restores a non-zero
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The lookup has answered: nothing is left to cancel or to restore after a rotation.
     */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Descriptions may hold HTML markup; the info dialog shows their plain text.
     */
    @SuppressWarnings("deprecation")
    void filterHtml() {
        // Html.fromHtml parses tags and entities, and toString drops the resulting spans, so
        // "<b>Live</b> &amp; loud" becomes "Live & loud".
        if (trackInfoDescription != null) {
            trackInfoDescription = android.text.Html.fromHtml(trackInfoDescription).toString();
        }
    }

    /**
     * SEQUENTIAL, and any other mode, restores the shuffle icon with the inactive tint. SHUFFLE
     * only switches to the active tint and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is held: the activity's playlist, the service's
     * playlist, the indicator, and the PLAYLIST_MODE preference that getShuffleMode reads first. A
     * null or empty toastMsg, as the menu choices pass, shows no toast.
     */
    private void setShuffleMode(final Playlist.PlayMode mode, final String toastMsg) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE)
                playlist.shuffle(); // May have both playlist and audioService playlist ref'ing same Playlist
        }
        // When both sides hold the very same Playlist instance, it was already shuffled above, so
        // it is shuffled only once; a separate service copy gets its own shuffle.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameInstance(playlist))
                    servicePlaylist.shuffle(); // Service is not ref'ing same Playlist
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.pelvodor.atha.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Only ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon and
     * is told apart from OFF only by its active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the bound service and to the activity's playlist, refreshes the
     * indicator, and stores it as REPEAT_MODE, the value getRepeatMode reads first.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.pelvodor.atha.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers branch on the button id. Dismissing with
     * back calls the cancel listener instead of the click listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the visibility of the play/pause buttons.
     * If the service is playing the displayed playlist, then
     * only the pause button is visible. Otherwise, only the play button is visible.
     */
    private void updateControlButtons(boolean isPlaying) {
        // Pause shows only while the service is playing and holds this playlist; if the service
        // plays another list, this screen shows play. Both buttons are cached on first lookup.
        boolean playingCurrentFolder = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrentFolder)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrentFolder)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the given stream URL is not the last one whose status page was bad.
     * @param url The stream URL to check
     * @return true if the URL is not known to be bad
     */
    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so onPrepareDialog shows the empty info at once instead of
        // starting a lookup.
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Shows a Toast.
     * @param msg The msg to show.
     */
    private void showToast(String msg) {
        // One Toast is reused, so a new message replaces the text of the toast already on screen
        // instead of queueing a second one.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * First step of the sound flow when system settings are not writable. It stores the request
     * and asks the user to open the write-settings screen. Only OK launches it; Cancel or
     * dismissal clears the pending request. The result comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsFor(int requestType, int itemIndex) {
        pendingRequestCode = requestType;
        pendingItemIndex = itemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch Settings activity
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly,
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.pelvodor.atha"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        // Function will continue in onActivityResult()
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(msg, listener, cancel);
    }

    // Points the service at the given playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens with no bound service or no new playlist. When the service already holds
        // a playlist, the content check compares it with the activity's playlist field, which both
        // callers set to newPlaylist just before calling.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Equal content needs no index work. A playlist that differs and is not even the
                // same list means the service is busy with something else, so it keeps its own
                // list and the method returns early.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is preferred, but only while it still points at the
                    // item the service is playing. Otherwise that item is looked up in the new
                    // list, first as an equal item, then by URI. If the service plays a track at
                    // index 3 and the new list has it at 5, the new list's current index becomes
                    // 5; -1 leaves the selection alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist yet, which is how an idle service is
            // given this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Caches the total-time view on first use, like the other text setters.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * -1 means no swatch. In that case the active tint becomes the toolbar theme's primary text
     * color, or stays as it was when the theme attribute is missing (id 0); a swatch color is used
     * as is. The active tint then colors play, pause, prev, next, the title and both time texts.
     */
    private void applyToolbarColors(int swatchColor) {
        // Get colors from the toolbar theme for the play/pause buttons
        int themeId;
        if (swatchColor == -1) {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else {
            activeTint = swatchColor;
        }
        // The inactive tint starts equal to the active one, so it stays that way when no toolbar
        // theme is found; otherwise the theme's secondary text color, derived from the active
        // tint, replaces it.
        inactiveTint = activeTint;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Use the active tint for text fields
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Use the inactive tint for the mode indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Final step of the sound flow. It refuses, with a toast, when external storage is not
     * mounted, when there is no playlist or no item at the index, and for live streams. A ringtone
     * also needs telephony, while notification and alarm sounds do not. On success the item, its
     * folder and the type go to SetRingtoneService as intent extras.
     */
    private void setAsRingtone(int itemIndex,
                               int ringerType) {
        // The storage check runs before anything else, so on a device without mounted storage even
        // an invalid index reports the storage message.
        boolean canSetRingtone = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (canSetRingtone) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // Live streams have no fixed file to copy, so this refusal names the requested
                    // sound type through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringerType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularDevice() || ringerType != RingtoneManager.TYPE_RINGTONE) {
                        // Pass item info to SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvodor.atha.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvodor.atha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvodor.atha.SetRingtoneService.RINGTONE_TYPE", ringerType);
                        startService(intent);
                    }
                    else {
                        // Device has no telephony: a ringtone cannot be set
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringerType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Selects the row in the activity's playlist, then reads the item from the adapter at the same
     * index, so a row the adapter cannot resolve plays nothing. The service gets this playlist, a
     * zero start and no resume before the play intent carries the index.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The cast relies on refreshList having installed a PlaylistAdapter; with no adapter yet,
        // nothing plays.
        AudioItem item = (adapter != null) ? ((PlaylistAdapter)adapter).getItem(itemIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                // Send the Intent to start playing the new track
                Intent i = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                i.putExtra("com.pelvodor.atha.extra.TRACK_INDEX", itemIndex);
                startService(i);
                // Clearing the cached view forces refreshSeekBar to re-read the now-playing title
                // from the service.
                trackTitleView = null;
                // When not yet bound, the play intent doubles as the binding intent, and
                // onServiceConnected refreshes the seek bar. When already bound that callback will
                // not come, so the refresh happens here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Service is already bound, so onServiceConnected() won't get called
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * Names the sound type for toast messages. Only the three RingtoneManager types are accepted,
     * and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Starts a fresh expansion. A builder with only the asset path, the stored modes and this
     * class name is built and placed in the manager's static slot. The intent carries the resource
     * array ids the manager expands from and the file to save into afterwards. The spinner stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        String intentName = "com.pelvodor.atha.Audio166162.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(intentName, null, context, Audio166162_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetPath = "Audio166162/playlist_638823_647135_166162";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        // The manager reads the playlist from this static slot, so it must be set before the
        // intent is sent.
        Audio166162_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio166162_track_files);
        intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio166162_track_titles);
        intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio166162_track_descriptions);
        intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio166162_track_types);
        intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME", "Audio166162_playlist.json");
        intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * statusText keeps the last title so it can be saved and compared later; the view is looked up
     * once and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
     * listIndex saved by savePreferences, or 0 when none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio166162));
            }
            else if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
            // Scroll view to last saved offset
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The scroll position comes from this activity's own preferences, not from the shared
            // mode file.
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if (pendingPlaylistSync) {
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    pendingPlaylistSync = false;
                }
            }
        }
    }

    /**
     * The REPEAT_MODE preference wins and defaults to OFF when never written. The stored text must
     * be an enum constant name, which setRepeatMode writes with name().
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Check global pref first
        SharedPreferences prefs = getSharedPreferences("com.pelvodor.atha.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String prefVal = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefVal);
        }
        // If not set, check service and/or playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode shuffleMode = null;
        // Check global pref first
        SharedPreferences prefs = getSharedPreferences("com.pelvodor.atha.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String prefVal = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlayMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlayMode.valueOf(prefVal);
        }
        // If not set, check service and/or playlist
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayMode();
            } else {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list position, and the playlist's player state and current index when there is a
     * playlist, in this activity's own preferences. Nothing is written before the layout manager
     * exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example one tall row filling the screen; 0 is stored instead, so refreshList never
            // scrolls to -1.
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the position
                    editor.putInt("listIndex", index);
                    // Save playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Returns true if the audio service is playing the current playlist
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write-settings permission
            result = Settings.System.canWrite(this);
        }
        else {
            // Permission is automatically granted on sdk<23 upon installation
            result = true;
        }
        return result;
    }

    private boolean isCellularDevice() {
        // Get the phone type
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio166162_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with a new
            // one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Inflation failed
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        // Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own bounds, so data
        // changes need no relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while still at its -1 default.
        if (sourceId == -1) {
            sourceId = AppTitleHelper.getSourceId(this);
        }

        boolean restoringTrackInfo;
        // Restores the state written by onSaveInstanceState. Every key must match the one used
        // there, LastBad7Html included.
        if (savedInstanceState != null) {
            // Restore activity
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means a lookup was running when the activity went away. Either it
            // or an open info dialog counts as restoring, and that makes the load below ignore the
            // saved file's age.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Check if we were retrieving track info when the activity ended
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Other restored data
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        pendingPlaylistSync = false;
        // While the manager is loading or expanding, this path loads nothing itself; the
        // manager's broadcast brings the playlist in.
        if (Audio166162_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start while a manager job runs, the refresh action is worked out again;
            // after rotation the restored values are kept. The spinner is shown only while
            // expanding, not while merely loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio166162_track_types,
                        R.array.Audio166162_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio166162_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            // Start creating the playlist for the first time
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio166162_track_types,
                    R.array.Audio166162_track_files);
            // A non-expandable playlist is built on the spot from the resource arrays and shown
            // immediately. An expandable one waits for the manager's broadcast, with the refresh
            // action enabled.
            if (!playlistExpandable) {
                // Create playlist "manually"
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetPath = "Audio166162/playlist_638823_647135_166162";
                builder.addTracks(this,
                        R.array.Audio166162_track_files,
                        R.array.Audio166162_track_titles,
                        R.array.Audio166162_track_descriptions,
                        R.array.Audio166162_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
            else {
                // Below, 86,400,000 ms (24 × 60 × 60 × 1000, one day) is the maximum age passed on
                // a normal start, and 0 is passed while track info is shown or being restored.
                needRefreshAction = true;
                // Load the saved playlist; ignore its age while track info is being shown
                loadPlaylistFromStorage((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
        }
        // Hardware volume buttons control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Save the current rotation
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for theme-based tints now; onToolbarSwatchReady repaints them when a swatch
        // color arrives.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once; showDialog reuses it, and onPrepareDialog refills it on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel stops a closed dialog from
                                // being saved as open and reopened after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner, since the lookup reports no progress.
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup with interruption and forgets
                // the item, so it is not saved for a restart after rotation.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar as an icon, or removed when showShareAction is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is applied to it now, and refreshItem is nulled otherwise so
        // showProgress only records the request.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share, stop and refresh are handled here. Menu mode choices change the stored modes but may
     * still report false, as the comment inside explains; unknown ids go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                // Share prefers the service's now-playing text, skipping it when it equals the
                // no_track placeholder and adding the stream URI for remote items. Without a
                // current service track it uses the playlist's current item. With nothing at all,
                // it names the app.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null &&
                            streamItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += streamItem.uri;
                    }
                }
                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppTitleHelper.getAppName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        nowPlaying);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.refresh:
                // Saving first records the scroll position, which refreshList restores once the
                // expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                // Shuffle picks always return false and repeat picks return false when the
                // playlist is missing, so super can still handle them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the mode is not stored and the pick
                // goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position on every pause, so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when Android shows it again after
     * rotation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream, description) has a heading, an underline
            // and a text. All three are shown for non-empty text and removed from the layout
            // otherwise. An empty title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View underlineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                underlineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                underlineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                underlineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starting the lookup here, rather than where showDialog is called, lets a restored
            // pendingTrackInfoItem restart it when the recreated dialog is shown after rotation.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams query the stream URL unless it is the one already known to be bad;
                // the result is handled by Audio166162TrackLoadListener.
                if (item.type.isLiveStream()) {
                    // Retrieve metadata from the stream
                    if (isNewHtml(item.uri)) {
                        Audio166162TrackLoadListener callback = new Audio166162TrackLoadListener(this, item);
                        ArtworkTask artworkTask = new ArtworkTask(callback);
                        trackInfoTask = artworkTask;
                        artworkTask.execute(item.uri);
                    }
                    else {
                        // The stream URL is already known to be bad
                        showTrackInfo(item, AudioInfoResult.empty());
                    }
                }
                else {
                    // Retrieve metadata from audio file
                    TrackInfoCallback callback = new Audio166162TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String folder = playlist.folder;
                            // An asset path is folder/uri, or the uri alone when the playlist
                            // folder is null or empty. For example, folder "music" and uri "a.mp3"
                            // give "music/a.mp3".
                            String itemPath =
                                    (folder != null && !"".equals(folder)) ?
                                            (folder + "/" + item.uri) :
                                            item.uri;
                            AssetFileDescriptor afd = getAssets().openFd(itemPath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio166162ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any track that is neither a live stream nor an asset is read by a file
                        // task given the URI.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio166162TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The index comes from pendingItemIndex, not from the result. A denied or cancelled prompt,
     * which gives an empty or non-granted array, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared whatever the outcome, and for every request code, so a later write-settings
        // result cannot resume a finished request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from the background refreshes an expandable playlist through the manager. An
     * EXPANDED status triggers a new expansion and SAVED a reload with a one-day age limit; any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio166162_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromStorage(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we're just restarting and the app will continue running
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending lookup item is parcelled only when present,
     * and the info dialog's scroll is read live from its ScrollView while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save activity state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binding and receiver registration live here and are undone in onStop, so service broadcasts
     * reach this screen only while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the AudioService
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.pelvodor.atha.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvodor.atha.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Instantiate Receivers
        if (audioServiceReceiver == null) {
            // Service broadcasts cover state, now-playing text, position, track change and errors;
            // AudioServiceReceiver ignores them unless this playlist is playing.
            final IntentFilter filter = new IntentFilter("com.pelvodor.atha.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvodor.atha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvodor.atha.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvodor.atha.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvodor.atha.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelvodor.atha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvodor.atha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Set the SeekBar progress and text
        refreshSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. The
     * bound-or-binding check also unbinds a bind that has not connected yet.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist unless the manager is already saving or expanding it
        if (playlistExpandable &&
                !Audio166162_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (trackTitleView != null) {
            trackTitleView = null;
        }
        // Nulling seekBar ends progressUpdater's loop, and nulling trackTitleView makes the next
        // refreshSeekBar reload the title.
        if (seekBar != null) {
            seekBar = null;
        }
        hideProgress();
    }

    /**
     * If the refresh menu item does not exist yet, the request is noted in progressPending, and
     * onCreateOptionsMenu() shows the spinner once the item is there.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Removes the spinner if the menu item exists, and in every case forgets any spinner still
     * pending.
     */
    void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Each run flips the current-time text between visible and invisible. It is started while
     * paused and stopped on Preparing, Playing and Stopped, which also force the text visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * -1 means no swatch, so the controls keep their background. The foreground color always goes
     * to applyToolbarColors, where -1 selects theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Re-syncs the seek bar, times, title and buttons with the service. The bar is enabled only
     * while the service holds this playlist; otherwise it is disabled and the buttons are left
     * alone.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Show the current state
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when trackTitleView is null, so a title set
                    // meanwhile by a broadcast is not overwritten.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getCurrentPosition();
                    // A position or duration of -1 shows "0:00", so the fields never print a
                    // negative time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(total));
                    }
                    else
                        setTotalTimeText("0:00");
                    // Start the timer
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop only when actually playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is the one
                        // playing. Programmatic setProgress calls from the timer and broadcasts
                        // come with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekListener);

                // Update the playButton, pauseButton
                updateControlButtons(audioService.isPlaying());
            }
            else {
                // With the service elsewhere the bar is frozen, so a drag cannot seek another
                // playlist's track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ticks every 1000 ms while the service plays, moving the bar and the current time. It stops
     * rescheduling when playback stops, when the service is gone, or once onStop has nulled
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        // Update current track position
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing means a pause ends the loop; the next
                    // Playing broadcast restarts it through refreshSeekBar.
                    if (audioService.isPlaying()) {
                        // Run again in 1 second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Saves the current playlist for later re-use
    private void savePlaylist() {
        // The playlist travels through the manager's static slot, so it is set before the SAVE
        // intent is sent; the PLAYLIST_SAVED answer needs no action here.
        Intent intent = new Intent("com.pelvodor.atha.Audio166162.PlaylistManager.action.SAVE", null,
                this, Audio166162_PlaylistManager.class);
        intent.putExtra("com.pelvodor.atha.PlaylistManager.extra.FILENAME",
                "Audio166162_playlist.json");
        Audio166162_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Accepts updates from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvodor.atha.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.pelvodor.atha.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /** Accepts updates from AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Called when a broadcast is made targeting this class.
         * @param context The application context
         * @param intent The intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    // Accept updates from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The state extra must be a PlaybackState name, since valueOf throws on any other text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another list's progress never moves this seek bar or title.
            if (isPlayingCurrentPlaylist()) {
                if ("com.pelvodor.atha.broadcast.STATE_CHANGED".equals(action)) {

                    // Get values
                    final String stateText =
                            intent.getStringExtra("com.pelvodor.atha.extra.STATE");

                    // Update the UI to match the service status
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the title and the pause button at once, and resets the
                        // time to 0:00 before any position arrives.
                        case Preparing:
                            // Show the current item
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing re-enables the seek bar and starts the progress loop through
                        // refreshSeekBar.
                        case Playing:
                            // Set up and start the seekbar progress indicator
                            refreshSeekBar();

                            updateControlButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blinking time, which stays until the
                        // next state change stops it.
                        case Paused:
                            // Hide/show the playButton, pauseButton
                            updateControlButtons(false);

                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        // Stopped resets the bar and time and shows play.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(
                                        R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Hide/show the playButton, pauseButton
                            updateControlButtons(false);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop, except when it already shows the
                            // no_track text, which is kept.
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Notify the adapter to update
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelvodor.atha.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the current track position
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra(
                                "com.pelvodor.atha.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.pelvodor.atha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty one is blanked while the service
                    // is stopped, unless the title already reads no_track, so a stopped player
                    // shows no stale text.
                    String message = intent.getStringExtra("com.pelvodor.atha.extra.NOW_PLAYING_TEXT");
                    if (message != null && message.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    } else {
                        message = getString(R.string.no_track);
                    }
                    setTrackTitle(message);
                }
                else if ("com.pelvodor.atha.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("com.pelvodor.atha.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the current title unchanged.
                    String message = intent.getStringExtra("com.pelvodor.atha.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
            // Otherwise, not playing this folder
            // Do nothing
        }
    }

    // Accept updates from AudioService instance
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the bind completes; from here on audioService is non-null until onDestroy.
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            // Reconnecting to a paused service starts the blinking time right away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            Playlist servicePlaylist;
            // Check if service is playing correct playlist
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same list as ours replaces the
                // activity's copy, so both share one instance and setShuffleMode shuffles it once.
                // An empty or missing service playlist is given ours. A different, non-empty one
                // is left playing.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // Use the service's instance of the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Set up the service to play the current list
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                if (pendingPlaylistSync) {
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }
            // Indicators are set from the stored modes, which by now also hold for whichever
            // playlist was adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Accept updates from AudioCacheService instance
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio166162_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
        }
    };

    // Accept updates from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes,
         * sync the service to it, and refresh the list and indicators. Only LOADED saves it again,
         * since the expansion request already asked for a save. NOT_LOADED falls back to a full
         * expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the old one. In that case it is handed the new one below, even if
                // syncServicePlaylist returned early.
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Get the prefs, which were not loaded with the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                // The manager's static slot holds the playlist it produced; a null slot leaves the
                // current playlist in place.
                Playlist loadedPlaylist = Audio166162_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set the correct prefs in the loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    // The service is synced before refreshList, so the rows are drawn with the
                    // service's index and player state already copied in.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The following might change shuffle and repeat settings:
                    // Have to refresh after changing the service's list modes above
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // After the save, a playing paused list also restarts the blinking time,
                    // matching what onServiceConnected does.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                // Get the prefs, which were not loaded with the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio166162_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Set the correct prefs in the loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The following might change shuffle and repeat settings:
                    // Have to refresh after changing the service's list modes above
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner goes away even when the manager had no playlist to give.
                hideProgress();
            } else if ("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.pelvodor.atha.Audio166162.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status needs action, ending the spinner. A missing
                // status is ignored, and a present one must be a PlaylistStatus name.
                final String statusString = intent.getStringExtra("com.pelvodor.atha.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Force progress indicator to disappear
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * CacheSyncTask synchronizes the AudioCacheService with the Audio166162 playlist by
     * 1) clearing the saved flag of items whose cache file is missing or caching is disabled;
     * 2) queueing downloads of queued items when auto-queueing is on; and 3) updating the
     * playing state of cached items. Notifies the adapter to update the display
     * if any modification is made.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio166162 activity;

        /**
         * Called by the execute() method. This performs the real work of the task.
         * @param params <code>null</code>
         * @return <code>true</code> if we might have made any changes.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                // With the service bound, each row is checked against the service's current item.
                // When the service holds another list, AudioItem.empty() is compared instead, so
                // no row counts as current.
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    AudioItem audioItem = (isCurrentPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel ends it between
                    // rows.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameUri = item.isSameAs(audioItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry loses its saved flag when caching is off or
                                // its file no longer exists, for example a file deleted outside
                                // the app.
                                if (cacheItem.downloaded &&
                                        !(cacheEnabled &&
                                            activity.cacheService != null &&
                                            uri != null &&
                                            uri.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri)).exists())) {
                                    // Handle case where cache file was deleted
                                    activity.cacheService.setSaved(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are downloaded without autoplay.
                                if (autoQueue &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current track is reset to STOPPED.
                                    if (!isCurrentPlaylist || !sameUri) {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row's mark then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isCurrentPlaylist && sameUri) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the missing-file check runs.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                if (activity.cacheService.getItem(uri).downloaded &&
                                        !(cacheEnabled &&
                                                activity.cacheService != null &&
                                                uri != null &&
                                                uri.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(uri)).exists())) {
                                    // Handle case where cache file was deleted
                                    activity.cacheService.setSaved(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground(Object[]). Notifies the adapter
         * to update the display if anything changed.
         * @param result The result of the doInBackground(Object[]) method
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && refresh.booleanValue() && activity.recyclerView != null) {
                // Notify the adapter to update the view of the current folder
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
