/*
 * Checks how Playlist.PlaylistLoader fails and cancels. A missing file and a malformed file throw
 * different exceptions, and a loader whose state is CANCELLED skips both load and save.
 */
package com.ixlevan.usanewyork;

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

    /** A missing file is NOT_FOUND to the managers; a file holding no playlist is ERROR_LOADING. */
    @Test
    public void missingAndUnreadableFilesThrowApart() throws Exception {
        try {
            // The managers' NOT_FOUND case depends on load throwing FileNotFoundException here.
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // JSON cut off before its closing brace, so parsing it fails.
            out.write("{\"items\": 3".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException e) {
            // Must be some other IOException, so the managers report ERROR_LOADING rather than
            // NOT_FOUND.
            assertFalse(e instanceof FileNotFoundException);
        }
        assertTrue(loader.hasFailed());
    }

    /** A loader cancelled from another thread neither reads nor writes, and stays cancelled. */
    @Test
    public void cancelledLoaderDoesNothing() throws Exception {
        // Saved first so there is a real file the cancelled loader could have read.
        Playlist playlist = new Playlist.PlaylistExpander(context).build();
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Setting the state directly acts like a cancel that arrived from another thread before
        // the call.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "saved.json");
        // Nothing was read, so there is no playlist to create.
        assertNull(loader.createPlaylist(context));
        assertTrue(loader.isCancelled());

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        saver.save(context, "unsaved.json");
        // The file's absence shows that save wrote nothing.
        assertFalse(new File(context.getFilesDir(), "unsaved.json").exists());
    }
}
