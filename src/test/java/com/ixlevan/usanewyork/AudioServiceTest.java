/*
 * Robolectric tests that drive AudioService through onStartCommand with the intents the activities
 * send. ShadowMediaPlayer is given a duration for each URI, so advancing the main looper's clock
 * plays, prepares and completes tracks. The receiver turns each broadcast into a string: its
 * action name, followed by its state, now-playing text or error message when one is present. Whole
 * sequences can then be compared as lists. The playlist is built from Radio98271's resources:
 * index 0 is the live stream and index 1 the recorded programme.
 */
package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the activities drive it, the MediaPlayer being Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String STREAM = "http://localhost:8765/98271/stream";
    private static final String PROGRAMME = "http://localhost:8765/98271/programme.wav";
    private static final int PROGRAMME_MILLIS = 3000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay. The stream's Integer.MAX_VALUE
        // duration means it never completes during a test, and both URIs prepare with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PROGRAMME), new ShadowMediaPlayer.MediaInfo(PROGRAMME_MILLIS, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.ixlevan.usanewyork.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction().substring("com.ixlevan.usanewyork.broadcast.".length());
                String extra = intent.getStringExtra("com.ixlevan.usanewyork.extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra("com.ixlevan.usanewyork.extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE");
                }
                // Position updates are left out because their number depends on how long the test
                // idles.
                if (!name.equals("POSITION_CHANGED")) {
                    broadcasts.add(extra == null ? name : name + " " + extra);
                }
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Radio98271/radio_playlist_0";
        // withResources returns the expander that is built, so the id is set on that returned
        // object.
        expander = expander.withResources(context, R.array.Radio98271_track_files, R.array.Radio98271_track_titles,
                R.array.Radio98271_track_descriptions, R.array.Radio98271_track_types);
        expander.id = "com.ixlevan.usanewyork.Radio98271";
        playlist = expander.build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Runs the main-looper work the command posted without advancing the clock, so the state
        // has settled before the assertions.
        idle(Duration.ZERO);
    }

    private void idle(Duration duration) {
        // Advances Robolectric's clock, so player positions and completions move by exactly this
        // amount.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Play, pause, play again (a resume) and stop walk the states, each broadcast by name. */
    @Test
    public void playPauseResumeStop() {
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertEquals("Station 98271 live", service.getNowPlayingText());
        // Two seconds of simulated playback must advance the reported position by at least that
        // much.
        idle(Duration.ofMillis(2000));
        assertTrue(service.getPosition() >= 2000);

        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // -1 is the position reported when no track is current.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The text and track changes are broadcast before preparation starts, and the resume goes
        // straight from Paused back to Playing.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Station 98271 live", "TRACK_CHANGED",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
                "STATE_CHANGED Stopped"), broadcasts);
    }

    /** A recorded programme downloaded into the audio cache plays from its file instead of streaming. */
    @Test
    public void downloadedItemPlaysFromItsFile() throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(10, null);
        // An empty file is enough, because the media info registered for its path tells the shadow
        // player how long it lasts.
        File file = new File(cacheMap.getDirectory(), "programme.wav");
        file.getParentFile().mkdirs();
        file.createNewFile();
        cacheMap.setFilePath(PROGRAMME, file.getPath());
        cacheMap.setItemFlag(PROGRAMME, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(PROGRAMME_MILLIS, 0));
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every shadow player created. The last one is the player the service used for
        // this track.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        try {
            send(service.getPlayAction(), 1);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            assertEquals(DataSource.toDataSource(file.getPath()), players.get(players.size() - 1).getDataSource());
        } finally {
            // Unregistered even on failure so the map cannot affect other tests.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    /** A pause while the track prepares holds it once prepared; play then starts it. */
    @Test
    public void pauseWhilePreparingHoldsTheTrack() {
        // Replaces the programme's media info with a 500 ms preparation delay, so play leaves the
        // track in Preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PROGRAMME), new ShadowMediaPlayer.MediaInfo(PROGRAMME_MILLIS, 500));
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        send(service.getPauseAction(), 1);
        // Idles past the end of preparation. The earlier pause must then leave the track Paused
        // rather than Playing.
        idle(Duration.ofMillis(1000));
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
    }

    /** At its end a track plays again under ONE_TRACK, the list starts over under ALL_TRACKS, and ends under OFF. */
    @Test
    public void completionAdvancesByRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Completes the programme once. Under ONE_TRACK it restarts at index 1, so TRACK_CHANGED
        // is counted twice: once for the first play and once for the repeat.
        idle(Duration.ofMillis(PROGRAMME_MILLIS));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, broadcasts.stream().filter("TRACK_CHANGED"::equals).count());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The mode changes while the programme plays, and its next completion wraps around to
        // index 0, the stream.
        idle(Duration.ofMillis(PROGRAMME_MILLIS));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(STREAM, service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Moves from the stream to index 1. Under OFF that track's completion then stops playback
        // and leaves no current index.
        send(service.getNextAction(), 0);
        assertEquals(PROGRAMME, service.getCurrentItem().uri);
        idle(Duration.ofMillis(PROGRAMME_MILLIS));
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    /** A track that cannot be opened is reported as ERROR and playback stops. */
    @Test
    public void unplayableTrackIsReported() {
        // Makes setting the programme as the data source throw, so preparation never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(PROGRAMME), new IOException("refused"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        // The error comes after Stopped, which clears the activities' now-playing text.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to open Station 98271 recorded programme"),
                broadcasts.subList(broadcasts.size() - 2, broadcasts.size()));
    }

    /**
     * A download's play for a playlist the service does not hold has the station's manager load it.
     * The saved file is missing here, so it asks again once the manager has expanded and saved the
     * playlist, and then plays the track.
     */
    @Test
    public void downloadPlayWaitsForItsPlaylist() {
        service.setPlaylist(null);
        Intent play = new Intent("com.ixlevan.usanewyork.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.ixlevan.usanewyork.extra.TRACK_INDEX", 1);
        play.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_ID", playlist.id);
        play.putExtra("com.ixlevan.usanewyork.extra.TITLE", "Waiting programme");
        // The service can use this pending intent to ask the station's manager to load the saved
        // playlist file.
        play.putExtra("com.ixlevan.usanewyork.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Radio98271_PlaylistManager.createLoadIntent(context, "Radio98271_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        assertEquals("Waiting programme", service.getNowPlayingText());
        // The load intent the service started is handled by the manager. The saved file is
        // missing, so nothing plays.
        manage(shadowOf(context).getNextStartedService());
        assertTrue(service.isStopped());

        Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(context);
        stub.id = playlist.id;
        // A playlist with the right id but no tracks is made the manager's current one before
        // expanding.
        Radio98271_PlaylistManager.setCurrentPlaylist(stub.build());
        String extra = "com.ixlevan.usanewyork.PlaylistManager.extra.";
        manage(new Intent("com.ixlevan.usanewyork.Radio98271.PlaylistManager.action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Radio98271_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio98271_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio98271_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio98271_track_types)
                .putExtra(extra + "FILENAME", "Radio98271_playlist.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        // The next intent started is handed to the manager too. After it, the service must hold
        // the expanded playlist and be playing index 1.
        manage(shadowOf(context).getNextStartedService());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(PROGRAMME, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    private void manage(Intent intent) {
        // A fresh manager is built for each intent, and onHandleIntent is called directly on the
        // test thread. Idling afterwards delivers whatever it posted to the service.
        Robolectric.buildIntentService(Radio98271_PlaylistManager.class).create().get().onHandleIntent(intent);
        idle(Duration.ZERO);
    }
}
