/*
 * Drives AudioService through Robolectric and checks the playback states it broadcasts, the track
 * it settles on, its position and its error messages. Each test either builds a screen bound to
 * the service or takes the service from AppDriver and gives it a three-track playlist with
 * serviceWith. It then sends intents through send, which starts the service and runs the pending
 * service starts. setUp hands LENGTH and PREPARE to AppDriver.mediaInfo, and the tests rely on
 * idleFor(PREPARE) turning Preparing into Playing and on idleFor(LENGTH) reaching a track's end.
 * states reads and clears the STATE_CHANGED broadcasts, so each call sees only what happened since
 * the previous call.
 */
package com.pelvodor.atha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Track length in ms; idling this long after a track is playing brings it to its end.
     */
    private static final int LENGTH = 3000;
    /**
     * Prepare delay in ms; play idles exactly this long and then expects Playing.
     */
    private static final int PREPARE = 100;

    private Application app;
    /**
     * Shadows of the MediaPlayers created during a test, in creation order, filled by the create
     * listener set in setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppDriver.mediaInfo(LENGTH, PREPARE);
        // Set before any player exists so every player a test creates is recorded, letting
        // trackThatFailsToPrepareGivesError raise an error on the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void tappedBundledTrackPreparesThenPlaysWithItsTitle() {
        AppDriver.bindTo(AudioService.class);
        Audio166160 screen = Robolectric.buildActivity(Audio166160.class).setup().get();
        AppDriver.startServices();
        AppDriver.idle();
        // Discards the broadcasts from start-up so the next states() call sees only what the tap
        // caused.
        states();

        screen.onTrackSelected(0);
        // The tap queues a start of the service; running the started services delivers it before
        // the states are read.
        AppDriver.startServices();
        assertEquals(List.of("Preparing"), states());
        assertEquals("Morning Bell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // Waiting out the prepare delay is what moves the track from Preparing to Playing.
        AppDriver.idleFor(PREPARE);
        assertEquals(List.of("Playing"), states());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Morning Bell", AppDriver.service(AudioService.class).getNowPlayingText());

        // The toolbar's Share sends the playing track.
        shadowOf(screen).clickMenuItem(R.id.share);
        // The Share item starts an activity whose EXTRA_TEXT must be the playing title.
        assertEquals("Morning Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesIt() {
        AudioService service = serviceWith(Playlist.RepeatMode.OFF);
        play(service, 1);
        // Idling lets the seek settle before the pause, so the paused position is 1200.
        service.seekTo(1200);
        AppDriver.idle();
        send(service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        // Cleared so the next states() call holds only the broadcasts caused by resuming.
        states();
        // Play is sent for the same index that is paused.
        send(service.getPlayAction(), 1);
        AppDriver.idle();
        // Resumed where it was, without opening the track again.
        assertEquals(List.of("Playing"), states());
        assertEquals(1200, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // Each repeat mode gets a fresh service from serviceWith. Next from index 2 stays at 2
        // under OFF and wraps to 0 otherwise; previous from index 0 stays at 0 under OFF and wraps
        // to 2 otherwise.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            AudioService service = serviceWith(mode);
            play(service, 2);
            send(service.getNextAction());
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? 2 : 0, service.getPlaylist().getCurrentIndex());

            play(service, 0);
            send(service.getPreviousAction());
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? 0 : 2, service.getPlaylist().getCurrentIndex());
            // The service's current item must be the playlist entry at the new index.
            assertEquals(service.getPlaylist().getItem(service.getPlaylist().getCurrentIndex()), service.getCurrentItem());
        }
    }

    @Test
    public void endOfTrackWithRepeatOnePlaysItAgain() {
        AudioService service = serviceWith(Playlist.RepeatMode.ONE_TRACK);
        play(service, 1);
        states();

        // LENGTH ends track 1, and ONE_TRACK reopens it; the extra PREPARE lets it reach Playing
        // again, giving exactly Preparing then Playing.
        AppDriver.idleFor(LENGTH + PREPARE);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Chime", service.getNowPlayingText());
    }

    @Test
    public void endOfLastTrackWithRepeatOffStops() {
        AudioService service = serviceWith(Playlist.RepeatMode.OFF);
        play(service, 2);
        states();

        // Only LENGTH is idled: the last track ends, and with OFF there is no next track, so the
        // only state is Stopped.
        AppDriver.idleFor(LENGTH);
        assertEquals(List.of("Stopped"), states());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
        // -1 is the position the service reports with nothing loaded, as seekingMovesThePosition
        // also checks before any play.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackThatFailsToPrepareGivesError() {
        AudioService service = serviceWith(Playlist.RepeatMode.OFF);
        // Sent without play(), so no idling happens and the track is still preparing when the
        // error arrives.
        send(service.getPlayAction(), 1);
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AppDriver.idle();

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Evening Chime", lastError());
    }

    @Test
    public void bundledTrackThatCannotBeOpenedGivesError() {
        AudioService service = serviceWith(Playlist.RepeatMode.OFF);
        // The first track's uri is set to a name the tests expect not to be in the asset folder.
        // Opening then fails without any idling, so both Preparing and Stopped are already
        // broadcast.
        service.getPlaylist().getItem(0).uri = "missing.ogg";
        send(service.getPlayAction(), 0);

        assertEquals("Unable to play Morning Bell", lastError());
        assertEquals(List.of("Preparing", "Stopped"), states());
    }

    @Test
    public void seekingMovesThePosition() {
        AudioService service = serviceWith(Playlist.RepeatMode.OFF);
        service.seekTo(500);
        // A seek before anything has played leaves the position at -1.
        assertEquals(-1, service.getCurrentPosition());

        play(service, 0);
        // Cleared so the POSITION_CHANGED broadcast found below comes from this seek and not from
        // play.
        shadowOf(app).clearBroadcastIntents();
        service.seekTo(2000);
        AppDriver.idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals(2000, lastBroadcast("POSITION_CHANGED").getIntExtra("com.pelvodor.atha.extra.SEEK_POSITION", -1));
    }

    @Test
    public void shuffleAndRepeatChoicesSurviveANewScreen() {
        AppDriver.bindTo(AudioService.class);
        ActivityController<Audio166160> first = Robolectric.buildActivity(Audio166160.class).setup();
        AppDriver.startServices();
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        // The repeat choice made on the screen must reach the service.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppDriver.service(AudioService.class).getRepeatMode());
        // The first screen is taken through its whole lifecycle before the second one is built.
        first.pause().stop().destroy();

        Audio166163 second = Robolectric.buildActivity(Audio166163.class).setup().get();
        AppDriver.startServices();
        // Reads the second screen's private playlist field by reflection.
        Playlist shown = ReflectionHelpers.getField(second, "playlist");
        assertEquals(Playlist.PlayMode.SHUFFLE, shown.playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
    }

    // A service holding the three bundled tracks of the first screen, nothing played yet.
    private AudioService serviceWith(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder("test", "Test");
        // Folder in which the bundled track names below are looked up.
        builder.assetPath = "Audio166160/playlist_638823_647135_166160";
        builder.repeatMode = repeatMode;
        // addTracks takes parallel arrays of uris, titles, descriptions and type names; entry i of
        // each array describes the same track.
        Playlist playlist = builder.addTracks(new String[] {"morning_bell.ogg", "evening_chime.ogg", "low_hum.ogg"},
                new String[] {"Morning Bell", "Evening Chime", "Low Hum"}, new String[] {"", "", ""},
                new String[] {"ASSET", "ASSET", "ASSET"}).build();
        AudioService service = AppDriver.service(AudioService.class);
        service.setPlaylist(playlist);
        // Drops the broadcasts caused by setPlaylist so callers start with an empty state list.
        states();
        return service;
    }

    /**
     * Leaves the service playing the given track, with PREPARE already idled, or fails the test.
     */
    private void play(AudioService service, int index) {
        send(service.getPlayAction(), index);
        AppDriver.idleFor(PREPARE);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /**
     * The varargs index lets the same helper send actions with or without a track index; only the
     * first value is used.
     */
    private void send(String action, int... index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index.length > 0) {
            intent.putExtra("com.pelvodor.atha.extra.TRACK_INDEX", index[0]);
        }
        app.startService(intent);
        // Running the started services delivers the intent to AudioService before the caller's
        // checks.
        AppDriver.startServices();
    }

    // The states broadcast since the last call.
    private List<String> states() {
        // Only STATE_CHANGED broadcasts are kept, in the order they were sent.
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.pelvodor.atha.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.pelvodor.atha.extra.STATE"));
            }
        }
        // Clearing all broadcasts, not only the states, also empties what lastBroadcast searches.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    private String lastError() {
        return lastBroadcast("ERROR").getStringExtra("com.pelvodor.atha.extra.ERROR_MESSAGE");
    }

    /**
     * Finds the latest broadcast whose action is the prefix plus name, and fails the test if there
     * is none.
     */
    private Intent lastBroadcast(String name) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.pelvodor.atha.broadcast." + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        assertTrue(name + " was broadcast", found != null);
        return found;
    }
}
