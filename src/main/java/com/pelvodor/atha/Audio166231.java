/*
 * Shows one audio playlist, plays a tapped track and looks up a track's details on request. The
 * playlist is either built at once from resource arrays in onCreate or requested from
 * Audio166231_PlaylistManager. A LOAD asks for the saved file, a NOT_LOADED broadcast answers with
 * an EXPAND that saves it, and a LOADED or EXPANDED broadcast hands over the manager's current
 * playlist. AudioService is bound and the receiver registered only between onStart and onStop. A
 * details request goes from the context menu through pendingItem into the progress dialog's
 * onPrepareDialog, which starts a background task chosen by the track's type; onAudioInfoReceived
 * fills the trackInfo fields and shows the info dialog.
 */
package com.pelvodor.atha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio screen that lists its playlist through Audio166231_PlaylistManager, plays a tapped track
 * through AudioService and shows track info from a row's context menu.
 */
public class Audio166231 extends AndromoActivity
		implements PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Ids for managed dialogs: showDialog builds each one through onCreateDialog once and keeps it
	 * until removeDialog, while onPrepareDialog runs before every showing.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Given as the file name to both LOAD and EXPAND, so the playlist saved after expanding is the
	 * one the next LOAD reads.
	 */
	private static final String PLAYLIST_FILE = "Audio166231_playlist.json";
	private static final String ASSET_PATH = "Audio166231/playlist_638823_647135_166231";
	/**
	 * Static and shared by every instance; isReachable keeps no state between calls.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Text for the info dialog; onAudioInfoReceived sets these before showDialog, and a null or
	 * empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from when the info dialog is shown until it is dismissed with OK or cancelled.
	 */
	boolean showingTrackInfo;
	/** A live-stream URL whose status lookup failed (codes -1 and -3); it is not fetched again. */
	volatile String lastBadHtml;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private RecyclerView recyclerView;
	/**
	 * Null until the binding connects and again after onStop or a disconnect; onTrackSelected
	 * ignores taps while it is null.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set by onContextItemSelected just before showDialog and read by onPrepareDialog, which is
	 * where the lookup starts.
	 */
	private AudioItem pendingItem;
	/**
	 * The lookup in progress, kept so that cancelling the progress dialog can cancel it; cleared
	 * by finishTrackInfoRequest.
	 */
	private TrackInfoTask infoTask;
	/**
	 * Inflated in onCreateDialog(DIALOG_TRACK_INFO), so it is null until the info dialog has been
	 * created once.
	 */
	private View trackInfoView;

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the service to run in this process, where the binder handed back
			// is the ServiceBinder object itself.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio166231_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// An expandable playlist arrives later, through the broadcasts that the receiver
		// registered in onStart handles; the other branch builds and shows the playlist right
		// here.
		if (Playlist.isExpandable(this, R.array.Audio166231_track_types, R.array.Audio166231_track_files)) {
			// A saved playlist up to a day old is used; otherwise the manager answers NOT_LOADED.
			Intent intent = new Intent(Audio166231_PlaylistManager.ACTION_LOAD, null, this, Audio166231_PlaylistManager.class);
			intent.putExtra(Audio166231_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
			// 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the one-day age limit.
			intent.putExtra(Audio166231_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			startService(intent);
		} else {
			Playlist.Builder builder = new Playlist.Builder(this);
			// assetPath and activityClassName are set before addTracks, the same way
			// expandPlaylist sets them for the manager's placeholder.
			builder.assetPath = ASSET_PATH;
			builder.activityClassName = getClass().getName();
			playlist = builder.addTracks(this, R.array.Audio166231_track_files, R.array.Audio166231_track_titles,
					R.array.Audio166231_track_descriptions, R.array.Audio166231_track_types).build();
			showPlaylist();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// bindService returns false when the service cannot be bound; serviceBound then keeps
		// onStop from unbinding a connection that was never bound, which would throw.
		serviceBound = bindService(new Intent("com.pelvodor.atha.audio.action.START", null, this, AudioService.class),
				audioConnection, BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(Audio166231_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio166231_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio166231_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		// A filter with this category still matches broadcasts that carry no categories, and also
		// those that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		// Registered here and unregistered in onStop, so playlist broadcasts are received only
		// while the screen is started.
		registerReceiver(playlistManagerReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			audioService = null;
		}
		// Runs without a check because onStart registers this receiver every time.
		unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens' class names come from a string array resource and are tried in
		// order.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// True when any listed parent class can be loaded; AndromoActivity uses it to show the Up
		// arrow and to handle Up.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private void showPlaylist() {
		// A new adapter replaces the old one each time the playlist object is replaced, as after a
		// LOADED or EXPANDED broadcast.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166231));
	}

	/**
	 * The manager expands the placeholder playlist set here from the track arrays, then saves it
	 * to the file that the LOAD in onCreate reads.
	 */
	private void expandPlaylist() {
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.assetPath = ASSET_PATH;
		builder.activityClassName = getClass().getName();
		// Set on the manager before startService, so the placeholder is in place when the EXPAND
		// intent is handled.
		Audio166231_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(Audio166231_PlaylistManager.ACTION_EXPAND, null, this, Audio166231_PlaylistManager.class);
		intent.putExtra(Audio166231_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio166231_track_files);
		intent.putExtra(Audio166231_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio166231_track_titles);
		intent.putExtra(Audio166231_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio166231_track_descriptions);
		intent.putExtra(Audio166231_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio166231_track_types);
		intent.putExtra(Audio166231_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// Saving lets a later LOAD within the one-day limit succeed without expanding again.
		intent.putExtra(Audio166231_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	@Override
	public final void onTrackSelected(int index) {
		// With no bound service the tap does nothing.
		if (audioService != null) {
			// The service gets this playlist, a start position of 0 and no resume before the play
			// intent naming the track is sent; startService is handled later, so this state is
			// already set.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
					.putExtra("com.pelvodor.atha.extra.TRACK_INDEX", index));
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 marks this screen's entry and the item id carries the track index:
			// long-pressing row 3 gives item id 3, which onContextItemSelected maps back through
			// playlist.getItem(3).
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from other groups belong to other menus.
		if (item.getGroupId() != 6) {
			return super.onContextItemSelected(item);
		}
		// The lookup starts in onPrepareDialog(DIALOG_GETTING_TRACK_INFO), which reads pendingItem.
		pendingItem = playlist.getItem(item.getItemId());
		showDialog(DIALOG_GETTING_TRACK_INFO);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field so updateTrackInfoDialog and showSection can refill the same
				// views for each track, since the dialog is reused until removed.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
						.setOnCancelListener(dialog -> showingTrackInfo = false)
						.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(dialog -> {
					// With no recorded task the cancel leaves the request and the dialog as they
					// are.
					if (infoTask != null) {
						infoTask.cancel(true);
						finishTrackInfoRequest();
						// Removing the dialog drops the cached instance, so the next request
						// builds a fresh progress dialog.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Refills the cached view from the current trackInfo fields before each showing.
			updateTrackInfoDialog();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Read once into a local, because onAudioInfoReceived and finishTrackInfoRequest clear
			// the field.
			final AudioItem item = pendingItem;
			if (item == null) {
				// pendingItem is null when playlist.getItem found nothing at the index; the
				// failure is posted to run after this dialog callback.
				handler.post(new TrackInfoErrorTask(this));
			} else if (item.type.isLiveStream()) {
				// A stream whose status page failed before shows its title only.
				if (item.uri != null && !item.uri.equals(lastBadHtml)) {
					ArtworkTask task = new ArtworkTask(new AudioInfoHandler(this, item));
					// Recorded before execute, so the progress dialog's cancel can reach the task.
					infoTask = task;
					// The host and port of this URL decide which status page is read.
					task.execute(item.uri);
				} else {
					// Runs within onPrepareDialog, which is why onAudioInfoReceived posts its
					// dialog work.
					onAudioInfoReceived(item, AudioInfoResult.empty());
				}
			} else if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(new TrackInfoHandler(this, item));
				infoTask = task;
				try {
					// The asset path joins the playlist folder and the item's uri: folder "songs"
					// and uri "a.mp3" open "songs/a.mp3". AssetInfoTask closes the descriptor.
					task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
				} catch (IOException e) {
					// A compressed or missing asset has no descriptor: show title and description.
					handler.post(new ShowTrackInfoTask(this, item));
				}
			} else {
				// Items that are neither live streams nor assets are read from their uri by
				// FileInfoTask.
				FileInfoTask task = new FileInfoTask(new TrackInfoHandler(this, item));
				infoTask = task;
				task.execute(item.uri);
			}
		}
	}

	/**
	 * Called with a live stream's status, or with AudioInfoResult.empty() when there is none. The
	 * dialog switch is posted, because this may run inside onPrepareDialog(DIALOG_GETTING_TRACK_INFO).
	 */
	void onAudioInfoReceived(final AudioItem item, final AudioInfoResult result) {
		// Cleared before posting, so a cancel of the progress dialog in between finds no task and
		// changes nothing.
		finishTrackInfoRequest();
		handler.post(() -> {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
			// Only a parsed status fills the stream title and status text; null or the empty()
			// result leaves the status section empty, which hides it.
			if (result != null && result != AudioInfoResult.empty()) {
				String newLine = System.getProperty("line.separator");
				if (result.getStreamTitle().length() > 0) {
					// For item title "Jazz" and stream title "Blue", the title becomes "Jazz", two
					// line separators, then "Blue".
					trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
				}
				// Any nonzero status reads as online; the current and unique listener counts share
				// one line.
				trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
						+ newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
						+ newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
						+ newLine + getString(R.string.metadata_bitrate, result.bitrate);
			}
			// Cleared so tags from an earlier file or asset track do not show for a stream.
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
			// Refills the view if the dialog already exists; on a first showing the view is still
			// null and onPrepareDialog fills it instead.
			updateTrackInfoDialog();
			showingTrackInfo = true;
			prepareTrackInfoDialog();
			showDialog(DIALOG_TRACK_INFO);
		});
	}

	/**
	 * Ends the lookup: no task is running and no item is waiting any more.
	 */
	void finishTrackInfoRequest() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog is kept between showings, so a new track's info starts at the top.
	 */
	void prepareTrackInfoDialog() {
		// Null until the info dialog has been created once.
		if (trackInfoView != null) {
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	/**
	 * Fills the info dialog's view from the trackInfo* fields; an empty section is hidden.
	 */
	void updateTrackInfoDialog() {
		// Before the first creation there is nothing to fill; onPrepareDialog(DIALOG_TRACK_INFO)
		// fills the view once it exists.
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
				? trackInfoTitle : getString(R.string.track_has_no_title));
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void showSection(int headingId, int lineId, int textId, String text) {
		// A null or empty text hides the heading, line and text views together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Handles the three manager broadcasts in the filter built by onStart.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio166231_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// NOT_LOADED means no saved playlist could be used, so the playlist is built and
				// saved through EXPAND.
				expandPlaylist();
			} else {
				// LOADED or EXPANDED: the manager has set its current playlist before broadcasting.
				playlist = Audio166231_PlaylistManager.getCurrentPlaylist();
				showPlaylist();
			}
		}
	}
}
