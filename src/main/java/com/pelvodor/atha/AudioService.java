package com.pelvodor.atha;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer on the music stream. Screens bind to it
 * to read the state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, so it is a
 * started service and playback goes on after they unbind. Every change of state, position, title
 * or track is broadcast inside the app; the screens ignore the broadcasts unless the playlist held
 * here is theirs.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.pelvodor.atha.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pelvodor.atha.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pelvodor.atha.audio.action.STOP";
    private static final String ACTION_NEXT = "com.pelvodor.atha.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.pelvodor.atha.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.pelvodor.atha.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pelvodor.atha.extra.PLAYER_TYPE";

    /**
     * Offset in ms at which the next opened track starts; used once, then back to 0.
     */
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    // The track loaded in the player. It is kept apart from the playlist's index, since a screen
    // may swap the playlist or move its cursor while this track plays.
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private boolean resumePlayback;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        player = null;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * The screens bind with START, which needs no work here; every other action is a command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                    openTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.moveToPrevious()) {
                    openTrack(playlist.getCurrentIndex());
                }
            }
        }
        // Without its playlist a restarted service would have nothing to play.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index of the held playlist, or its first track when the index is not
     * valid (the Play button sends -1 when nothing was chosen yet). The paused current track
     * resumes where it stopped.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        final AudioItem item = playlist.getItem(index);

        if (item == null) {
            return;
        }
        if (state == PlaybackState.Paused && item.isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            openTrack(index);
        }
    }

    /**
     * Loads the playlist's track at the index and prepares it asynchronously; onPrepared starts it.
     * A bundled track is read from the playlist's asset folder, anything else by its URI.
     */
    private void openTrack(int index) {
        final AudioItem item = playlist.getItem(index);

        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player.reset();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());

        // Preparing is sent after the item is set, since the screens read the new title on it.
        setState(PlaybackState.Preparing);
        sendAppBroadcast(new Intent("com.pelvodor.atha.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.pelvodor.atha.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        sendAppBroadcast(new Intent("com.pelvodor.atha.broadcast.TRACK_CHANGED"));

        try {
            if (item.isAsset()) {
                final String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);

                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            sendPosition(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides what follows by its play and repeat modes: the same track again under
     * repeat one, the first track after the last under repeat all, nothing at the end under off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            openTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled: no completion call follows.
        return true;
    }

    private void stop() {
        player.reset();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    // Stopped goes out before the message, because the screens blank the title on Stopped.
    private void fail() {
        stop();
        sendAppBroadcast(new Intent("com.pelvodor.atha.broadcast.ERROR")
                .putExtra("com.pelvodor.atha.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendAppBroadcast(new Intent("com.pelvodor.atha.broadcast.STATE_CHANGED")
                .putExtra("com.pelvodor.atha.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendPosition(int position) {
        sendAppBroadcast(new Intent("com.pelvodor.atha.broadcast.POSITION_CHANGED")
                .putExtra("com.pelvodor.atha.extra.SEEK_POSITION", position));
    }

    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the list without touching the player: the loaded track keeps playing. The list that is
     * let go no longer shows a player state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;

        if (playlist != null) {
            playlist.playerState = state;

            if (resumePlayback && state == PlaybackState.Stopped && playlist.isValidIndex(playlist.getCurrentIndex())) {
                openTrack(playlist.getCurrentIndex());
            }
        }
    }

    /**
     * Whether a playlist handed over while nothing plays starts at its current track. The screens
     * keep it off, so the service never starts playing by itself.
     */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * True while a track is being prepared or played, so the screens keep polling the position.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * True when a track is prepared, so position, duration and title are valid.
     */
    public boolean hasCurrentTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track. While a track is being prepared the position is kept for its
     * start; with nothing loaded there is nothing to seek.
     */
    public void seekTo(int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            sendPosition(position);
        } else if (state == PlaybackState.Preparing) {
            startPosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Repeat is a property of the playing list, which decides what follows a track.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
