/*
 * Runs Playlist.PlaylistExpander against the local station server on port 8765. Links in station
 * resources should expand into the streams they list, and bad links should fail without counting
 * as a cancel. A cancel from another thread should stop a link that never answers.
 */
package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import com.ixlevan.usanewyork.stubs.StationServer;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Expansion as the PlaylistManagers run it, against the stand-in station server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

    @BeforeClass
    public static void startStations() throws Exception {
        // Started once before any test, since every station link below points at localhost:8765.
        StationServer.ensureStarted();
    }

    /** 98270 links a .pls and 98272 an .m3u: each link gives way to the two streams it lists. */
    @Test
    public void playlistLinksExpandIntoTheirStreams() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (int station : new int[] {98270, 98272}) {
            String name = "Radio" + station;
            // The station id, and the folder that the built playlist keeps as its name.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.ixlevan.usanewyork." + name, name + "/radio_playlist_0");
            Playlist playlist = expander.expand(array(resources, name + "_track_files"), array(resources, name + "_track_titles"),
                    array(resources, name + "_track_descriptions"), array(resources, name + "_track_types")).build();

            String base = "http://localhost:8765/" + station + "/";
            // Three items: the two streams from the linked playlist, followed by the programme
            // file.
            assertEquals(3, playlist.size());
            assertEquals(base + "stream", playlist.getItemUri(0));
            assertEquals(base + "relay", playlist.getItemUri(1));
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertEquals("Station " + station + " live", playlist.getItem(1).title);
            assertEquals(base + "programme.wav", playlist.getItemUri(2));
            assertEquals(name + "/radio_playlist_0", playlist.name);
            // expand returns only when it has finished, so the expander is no longer running.
            assertFalse(expander.isRunning());
        }
    }

    /** An unreachable, missing or malformed link fails the expansion: build gives null, not a cancel. */
    @Test
    public void badLinkFailsTheExpansion() throws Exception {
        int closedPort;
        // Port 0 picks a free port. The socket closes at the end of the block, so a connection to
        // that port is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Three bad links: a closed port, a station path the test expects to be missing, and a URL
        // with no colon after http.
        String[] links = {"http://localhost:" + closedPort + "/98270/listen.pls", "http://localhost:8765/98299/listen.m3u",
                "http//localhost:8765/98270/listen.pls"};
        for (String link : links) {
            Playlist.PlaylistExpander expander = expand(link);
            assertNull(link, expander.build());
            // isCancelled tells a failed expansion from a cancelled one; both give null from
            // build.
            assertFalse(link, expander.isCancelled());
        }
    }

    /** cancel() from another thread breaks off a link that never answers. */
    @Test(timeout = 10000)
    public void cancelBreaksOffTheExpansion() throws Exception {
        // This socket never accepts or answers, so the worker's request waits until it is
        // cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
            Thread worker = new Thread(() -> expander.expand(new String[] {"http://localhost:" + silent.getLocalPort() + "/a.pls"},
                    new String[] {"t"}, new String[] {"d"}, new String[] {"stream"}));
            worker.start();
            // Gives the worker half a second to start and block on the silent socket.
            Thread.sleep(500);
            assertTrue(expander.isRunning());
            expander.cancel();
            // Returns only if cancel really ended expand; otherwise the 10-second timeout fails
            // the test.
            worker.join();
            assertTrue(expander.isCancelled());
            assertNull(expander.build());
        }
    }

    private static Playlist.PlaylistExpander expand(String link) {
        return new Playlist.PlaylistExpander("id", "folder").expand(new String[] {link}, new String[] {"t"}, new String[] {"d"},
                new String[] {"stream"});
    }

    private static String[] array(Resources resources, String name) {
        // getIdentifier returns 0 for an unknown name, and getStringArray then throws
        // Resources.NotFoundException.
        return resources.getStringArray(resources.getIdentifier(name, "array", "com.ixlevan.usanewyork"));
    }
}
