/*
 * Runs SetRingtoneService directly and checks what it leaves behind. setUp starts the station
 * server and registers a local receiver that records the suffix of each action the service
 * broadcasts. setSound packs the audio item, its folder and the sound type into the service's
 * intent. It calls onHandleIntent synchronously, then idles the main looper so work posted to the
 * main thread has run before any assertion. The tests then check the default sound, the MediaStore
 * row, the copied bytes, the broadcasts received and the latest toast.
 */
package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.ixlevan.usanewyork.stubs.StationServer;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a station's recorded programme as a sound, fetched from the stand-in station server. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Records action suffixes in arrival order. Comparing its toString with "[RINGTONE_SET]"
     * therefore means exactly one broadcast, of that kind.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StationServer.ensureStarted();
        IntentFilter filter = new IntentFilter("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixlevan.usanewyork.SetRingtoneService.ERROR");
        // An intent matches only if each of its categories is in the filter, so adding
        // CATEGORY_DEFAULT lets broadcasts carrying that category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Cuts the shared prefix, so "com.ixlevan.usanewyork.SetRingtoneService.ERROR" is
                // recorded as "ERROR".
                broadcasts.add(intent.getAction().substring("com.ixlevan.usanewyork.SetRingtoneService.".length()));
            }
        }, filter);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", type);
        // create() runs the service's onCreate. onHandleIntent is then called on the test thread
        // rather than through startService, so the service's work is finished when this line
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The programme is copied to the public ringtones, registered as a ringtone and made the default. */
    @Test
    public void recordedProgrammeBecomesTheRingtone() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Radio98271/radio_playlist_0";
        Playlist playlist = expander.withResources(context, R.array.Radio98271_track_files, R.array.Radio98271_track_titles,
                R.array.Radio98271_track_descriptions, R.array.Radio98271_track_types).build();

        // Uses the second entry of the station's resource playlist, together with the playlist's
        // folder.
        setSound(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_RINGTONE);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The new default must point into the external audio media table. That shows the service
        // inserted a MediaStore row for the sound.
        assertTrue(ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        try (Cursor entry = context.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // The row must carry the expected title, sit under "Ringtones/", and have IS_RINGTONE
            // set to 1.
            assertEquals("Station 98271 recorded programme", entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals("Ringtones/", entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, entry.getInt(entry.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
        try (InputStream copy = context.getContentResolver().openInputStream(ringtone)) {
            // The stored copy must hold as many bytes as the server's Content-Length for the same
            // URI.
            assertEquals(new URL(playlist.getItem(1).uri).openConnection().getContentLength(), copy.available());
        }
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        assertEquals("Station 98271 recorded programme is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    /** A track the server does not have sets nothing: ERROR, and the user is told. */
    @Test
    public void missingTrackIsAnError() {
        // A one-entry playlist whose file URL names a path the server cannot serve. It has an
        // empty description and type "file".
        Playlist playlist = new Playlist.PlaylistExpander("com.ixlevan.usanewyork.Radio98271", "Radio98271/radio_playlist_0")
                .expand(new String[] {"http://localhost:8765/98271/missing.wav"}, new String[] {"missing"},
                        new String[] {""}, new String[] {"file"}).build();

        setSound(playlist.getItem(0), playlist.folder, RingtoneManager.TYPE_NOTIFICATION);

        // Nothing was set, so the notification default stays null. Exactly one ERROR broadcast
        // arrives, and the toast names the kind of sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals("Unable to set the notification sound", ShadowToast.getTextOfLatestToast());
    }
}
