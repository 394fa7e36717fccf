/*
 * Drives Radio98270_PlaylistManager one intent at a time on the test thread and records what it
 * reports. A preferences listener appends each status the manager stores. A local broadcast
 * receiver appends each broadcast as its short name plus any STATUS and PLAYLIST_ID extras.
 * handle() clears both lists, runs the intent, idles the main looper and returns them as one
 * string, which each test compares with the expected sequence before checking the manager's static
 * current playlist.
 */
package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.ixlevan.usanewyork.stubs.StationServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio98270_PlaylistManager's LOAD, EXPAND and SAVE: the statuses it stores and the broadcasts it sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.ixlevan.usanewyork.Radio98270.PlaylistManager.";
    private static final String EXTRA = "com.ixlevan.usanewyork.PlaylistManager.extra.";
    private static final String FILE = "Radio98270_playlist.json";
    private static final String ID = "com.ixlevan.usanewyork.Radio98270";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<PlaylistStatus> statuses = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, so an
     * unreferenced lambda could be collected and stop reporting.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (preferences, key) -> statuses.add(PlaylistStatus.valueOf(preferences.getString(key, null)));

    @Before
    public void setUp() throws Exception {
        StationServer.ensureStarted();
        // The same file the manager stores STATUS in: the prefix without its final dot.
        context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).registerOnSharedPreferenceChangeListener(statusListener);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter matches only if it lists every category the intent carries, so DEFAULT is added
        // in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the part after "broadcast.", such as PLAYLIST_LOADED.
                String text = intent.getAction().substring((PREFIX + "broadcast.").length());
                // STATUS is appended before PLAYLIST_ID, giving texts such as "PLAYLIST_NOT_LOADED
                // STALE".
                for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                    if (intent.hasExtra(EXTRA + extra)) {
                        text += " " + intent.getStringExtra(EXTRA + extra);
                    }
                }
                broadcasts.add(text);
            }
        }, filter);
        // The current playlist is static, so each test is made to start without one.
        Radio98270_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs one request as the manager's worker thread does and returns what it reported. */
    private String handle(String action, Intent intent) {
        // Cleared so the result covers this request only.
        statuses.clear();
        broadcasts.clear();
        intent.setAction(PREFIX + "action." + action);
        // A new service each time. onHandleIntent runs directly on the test thread, so the request
        // is finished when it returns.
        Robolectric.buildIntentService(Radio98270_PlaylistManager.class).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the receiver sees nothing
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // For example: "[LOADING, FRESH] [PLAYLIST_LOADED com.ixlevan.usanewyork.Radio98270]".
        return statuses + " " + broadcasts;
    }

    private Intent loadIntent() {
        // Carries only a filename and no MAX_AGE extra, so a file over a day old comes back STALE.
        return new Intent().putExtra(EXTRA + "FILENAME", FILE);
    }

    /** The activity's stub is expanded through the stand-in's .pls and saved; the saved file then loads as FRESH. */
    @Test
    public void expandSaveAndLoad() {
        Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(context);
        // The folder and id the expanded and saved playlist should keep.
        stub.folder = "Radio98270/radio_playlist_0";
        stub.id = ID;
        Radio98270_PlaylistManager.setCurrentPlaylist(stub.build());
        Intent expand = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio98270_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio98270_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio98270_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio98270_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // SAVE_AFTER_EXPANDING makes the same request also save to FILE, hence SAVING and SAVED
        // after EXPANDED.
        assertEquals("[EXPANDING, EXPANDED, SAVING, SAVED] [PLAYLIST_EXPANDED " + ID + ", PLAYLIST_SAVED]", handle("EXPAND", expand));
        Playlist expanded = Radio98270_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("http://localhost:8765/98270/stream", "http://localhost:8765/98270/relay",
                "http://localhost:8765/98270/programme.wav"),
                Arrays.asList(expanded.getItemUri(0), expanded.getItemUri(1), expanded.getItemUri(2)));

        assertEquals("[LOADING, FRESH] [PLAYLIST_LOADED " + ID + "]", handle("LOAD", loadIntent()));
        // Compared with isSameAs, because the loaded playlist is a different object from the one
        // that was saved.
        assertTrue(Radio98270_PlaylistManager.getCurrentPlaylist().isSameAs(expanded));
        assertEquals(PlaylistStatus.FRESH, Radio98270_PlaylistManager.getStatus(context));
    }

    /** A missing file is NOT_FOUND; one saved over a day ago is STALE, unless the load asks for no age check. */
    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception {
        // Nothing has been saved yet, so the broadcast carries the NOT_FOUND status and no
        // playlist id.
        assertEquals("[LOADING, NOT_FOUND] [PLAYLIST_NOT_LOADED NOT_FOUND]", handle("LOAD", loadIntent()));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = ID;
        // The resources' own items are saved without expansion; only the file's age matters here.
        new Playlist.PlaylistLoader(expander.withResources(context, R.array.Radio98270_track_files,
                R.array.Radio98270_track_titles, R.array.Radio98270_track_descriptions, R.array.Radio98270_track_types)
                .build()).save(context, FILE);
        File file = context.getFileStreamPath(FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdated 25 hours: 25 * 3600 * 1000 = 90,000,000 ms, which is past the 86,400,000 ms in
        // one day.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

        assertEquals("[LOADING, STALE] [PLAYLIST_NOT_LOADED STALE]", handle("LOAD", loadIntent()));
        // createLoadIntent sets MAX_AGE_MILLISECS to 0, so the same 25-hour-old file now loads as
        // FRESH.
        assertEquals("[LOADING, FRESH] [PLAYLIST_LOADED " + ID + "]",
                handle("LOAD", Radio98270_PlaylistManager.createLoadIntent(context, FILE)));
    }

    /** Without a current playlist there is nothing to expand or save: each ends in its error status and ERROR. */
    @Test
    public void expandAndSaveNeedAPlaylist() {
        // setUp cleared the current playlist, so both requests fail at once.
        assertEquals("[EXPANDING, ERROR_EXPANDING] [ERROR ERROR_EXPANDING]", handle("EXPAND", new Intent()));
        assertEquals("[SAVING, ERROR_SAVING] [ERROR ERROR_SAVING]", handle("SAVE", loadIntent()));
    }
}
