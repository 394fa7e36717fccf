package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saving and loading as the PlaylistManagers do it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A saved playlist loads back whole, stamped with the time it was saved for the managers' age check. */
    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.ixlevan.usanewyork.Radio98270", "Radio98270/radio_playlist_0");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.author = "author";
        Playlist playlist = expander.expand(new String[] {"http://localhost:8765/98270/stream", "http://localhost:8765/98270/programme.wav"},
                new String[] {"live", "programme"}, new String[] {"d0", "d1"}, new String[] {"stream", "file"}).build();
        playlist.getItem(1).year = "2024";
        playlist.setCurrentIndex(1);

        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Radio98270_playlist.json");
        long after = System.currentTimeMillis();
        assertTrue(new File(context.getFilesDir(), "Radio98270_playlist.json").isFile());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio98270_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals("Radio98270/radio_playlist_0", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("author", loaded.author);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("2024", loaded.getItem(1).year);
        assertFalse(loaded.getItem(1).type.isLiveStream());
    }

    /** A missing file is NOT_FOUND to the managers; a file holding no playlist is ERROR_LOADING. */
    @Test
    public void missingAndUnreadableFilesThrowApart() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": 3".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException e) {
            assertFalse(e instanceof FileNotFoundException);
        }
        assertTrue(loader.hasFailed());
    }

    /** A loader cancelled from another thread neither reads nor writes, and stays cancelled. */
    @Test
    public void cancelledLoaderDoesNothing() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(context).build();
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "saved.json");
        assertNull(loader.createPlaylist(context));
        assertTrue(loader.isCancelled());

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        saver.save(context, "unsaved.json");
        assertFalse(new File(context.getFilesDir(), "unsaved.json").exists());
    }
}
